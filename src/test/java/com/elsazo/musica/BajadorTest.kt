/*
 * Tests the download thread end to end. Files written under a temporary folder are served by
 * ServidorSuplente, and MainActivity is pointed at that server. Songs are queued through the
 * bridge, and each test polls estado until the thread has acted.
 */
package com.elsazo.musica

import com.elsazo.musica.suplente.ServidorSuplente
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BajadorTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each path gets the text "datos de <path>", so expected contents are known; the result is the
     * server's base URL.
     */
    private fun servidor(vararg archivos: String): String {
        for (a in archivos) File(tmp.root, a).apply { parentFile.mkdirs(); writeText("datos de $a") }
        return ServidorSuplente.iniciar(tmp.root)
    }

    private fun estado(p: MainActivity.Puente) = JSONObject(p.estado())

    @Test fun bajaAudioPortadaYLetraDeLaCola() {
        val srv = servidor("audio/baja_000001", "img/baja_000001", "letra/baja_000001", "audio/baja_000002")
        val (_, p) = lanzar(srv)
        // Turns off Wi-Fi-only mode, otherwise the thread would keep sleeping instead of
        // downloading.
        p.guardarAjustes("""{"wifi":false}""")
        // Counts are compared with the starting total rather than zero.
        val antes = estado(p).getInt("total")
        p.agregar("""[{"id":"baja_000001","titulo":"Uno","mini":"$srv/img/baja_000001"},{"id":"baja_000002","titulo":"Dos"}]""", "b1", "Bajar")
        esperar { estado(p).getInt("total") == antes + 2 }
        val lista = JSONArray(p.lista("b1"))
        // Once the cover has been fetched, mini points at the local server; the second song had no
        // mini, so it gets none.
        assertEquals(p.base() + "/img/baja_000001", lista.getJSONObject(0).getString("mini"))
        assertFalse(lista.getJSONObject(1).has("mini"))
        assertEquals("datos de letra/baja_000001", Descargas.letra("baja_000001").readText())
        assertArrayEquals("datos de audio/baja_000002".toByteArray(), pedir(p.base() + "/audio/baja_000002").cuerpo)
    }

    @Test fun loQueFaltaSeQuitaYSoloWifiEspera() {
        val srv = servidor("audio/espera_0001")
        val (_, p) = lanzar(srv)
        p.guardarAjustes("""{"wifi":false}""")
        p.agregar("""[{"id":"falta_00001"}]""", "b2", "Falta")
        // falta_00001 has no audio file, so the server gives 404, which is not optional for audio
        // and drops the song from the queue.
        esperar { estado(p).getInt("cola") == 0 }
        assertFalse(estado(p).getJSONObject("ids").has("falta_00001"))

        p.guardarAjustes("""{"wifi":true}""")
        p.agregar("""[{"id":"espera_0001"}]""", "b3", "Espera")
        // Longer than the thread's 2000 ms wait, so it has looped at least once; the test expects
        // no Wi-Fi under Robolectric, so the song stays queued.
        Thread.sleep(3000)
        assertEquals(1, estado(p).getInt("cola"))
        assertFalse(Descargas.audio("espera_0001").exists())
        // Clears the still-queued song so later tests do not inherit it.
        p.borrarTodo()
    }
}
