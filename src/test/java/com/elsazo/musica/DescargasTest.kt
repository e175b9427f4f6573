/*
 * Exercises the store through the bridge, the way the page calls it. The server at port 9 is
 * unreachable, and Wi-Fi-only mode keeps the download thread idle. Because of that, songs are
 * marked as downloaded by hand with Descargas.hecha, and queue rules are driven by calling fallo,
 * posponer and siguiente directly.
 */
package com.elsazo.musica

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// El almacén por el puente, como lo llama la página; el hilo de descargas queda esperando (solo Wi-Fi).
@RunWith(RobolectricTestRunner::class)
class DescargasTest {
    private lateinit var p: MainActivity.Puente

    @Before fun preparar() {
        p = lanzar("http://127.0.0.1:9").second
        p.guardarAjustes("""{"wifi":true}""")
        // A limit of 0 does not block adding songs, as the first test shows, and borrarTodo then
        // empties whatever earlier tests left.
        p.licenciaOk(0, 30)
        p.borrarTodo()
    }

    private fun pistas(vararg ids: String) = JSONArray(ids.map { JSONObject().put("id", it) }).toString()
    private fun guardar(vararg ids: String) = ids.forEach {
        // The 2 ms pause keeps completions apart in time; lista(null) is expected newest first.
        Descargas.audio(it).writeText(it); Descargas.hecha(it, JSONObject().put("id", it), 2); Thread.sleep(2)
    }
    private fun estado() = JSONObject(p.estado())
    private fun ids(json: String) = JSONArray(json).let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }

    @Test fun agregarEncolaUnaVezYRespetaElTope() {
        // Only the two distinct 11-character ids count; the repeat, "corto" and the entry without
        // an id are not added.
        val r = p.agregar("""[{"id":"aaaaaaaaaaa"},{"id":"aaaaaaaaaaa"},{"id":"corto"},{},{"id":"bbbbbbbbbbb"}]""", "r1", "Uno")
        assertEquals(2, JSONObject(r).getInt("nuevas"))
        guardar("aaaaaaaaaaa")
        // aaaaaaaaaaa is already saved and bbbbbbbbbbb already queued, so only ccccccccccc is new.
        assertEquals(1, JSONObject(p.agregar(pistas("aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc"), "r2", "Dos")).getInt("nuevas"))

        // Three songs are held (one saved, two queued), so a limit of 4 leaves room for 1 and a
        // request for 2 is refused whole.
        p.licenciaOk(4, 10)
        assertEquals("Solo caben 1 canciones más (máximo 4). Quita algunas descargas.",
            JSONObject(p.agregar(pistas("ddddddddddd", "eeeeeeeeeee"), "r3", "Tres")).getString("error"))
        p.licenciaOk(3, 10)
        // With a limit of 3 and three songs held, nothing fits; neither refusal queues anything or
        // creates collection r3.
        assertTrue(JSONObject(p.agregar(pistas("ddddddddddd"), "r3", "Tres")).getString("error").startsWith("Llegaste al máximo de 3"))
        assertEquals(2, estado().getInt("cola"))
        assertFalse(estado().getJSONObject("col").has("r3"))
    }

    @Test fun estadoListasYColecciones() {
        p.agregar(pistas("xxxxxxxxxx1", "xxxxxxxxxx2", "xxxxxxxxxx3"), "A", "Ana")
        p.agregar(pistas("yyyyyyyyyy1"), "B", "Beto")
        guardar("xxxxxxxxxx1", "xxxxxxxxxx2")
        val a = estado().getJSONObject("col").getJSONObject("A")
        // A has 2 of its 3 songs saved and the third still queued, so it is still downloading.
        assertEquals(listOf(2, 3, true), listOf(a.getInt("n"), a.getInt("total"), a.getBoolean("bajando")))
        assertEquals(listOf("xxxxxxxxxx1", "xxxxxxxxxx2"), ids(p.lista("A")))
        // All saved songs, newest first; B has none saved yet.
        assertEquals(listOf("xxxxxxxxxx2", "xxxxxxxxxx1"), ids(p.lista(null)))
        val cols = JSONArray(p.colecciones())
        // Only A appears, because B has nothing saved.
        assertEquals(1, cols.length())
        assertEquals(listOf("A", 2), listOf(cols.getJSONObject(0).getString("ref"), cols.getJSONObject(0).getInt("n")))
    }

    @Test fun quitarColeccionCancionYTodo() {
        p.agregar(pistas("ppppppppppp", "qqqqqqqqqqq"), "A", "Ana")
        p.agregar(pistas("qqqqqqqqqqq", "rrrrrrrrrrr"), "B", "Beto")
        guardar("ppppppppppp", "qqqqqqqqqqq", "rrrrrrrrrrr")
        // Only ppppppppppp is deleted: qqqqqqqqqqq is also in B and keeps its file.
        assertEquals("[\"ppppppppppp\"]", p.quitarColeccion("A"))
        assertFalse(Descargas.audio("ppppppppppp").exists())
        assertTrue(Descargas.audio("qqqqqqqqqqq").exists())
        p.quitarCancion("qqqqqqqqqqq")
        assertFalse(Descargas.audio("qqqqqqqqqqq").exists())
        assertEquals(listOf("rrrrrrrrrrr"), ids(p.lista("B")))
        // The returned array holds the ids whose files were deleted.
        assertEquals("[\"rrrrrrrrrrr\"]", p.borrarTodo())
        assertEquals(0, estado().getInt("total"))
        assertFalse(Descargas.audio("rrrrrrrrrrr").exists())
    }

    @Test fun ajustesYLicencia() {
        p.guardarAjustes("""{"kbps":48,"wifi":true}""")
        assertEquals(48, JSONObject(p.ajustes()).getInt("kbps"))
        // The missing wifi key resets it to false, and a kbps of 100 is not kept; the test expects
        // 64.
        p.guardarAjustes("""{"kbps":100}""")
        p.licenciaOk(200, 15)
        val a = JSONObject(p.ajustes())
        assertEquals(listOf(64, false, 200, 15), listOf(a.getInt("kbps"), a.getBoolean("wifi"), a.getInt("tope"), a.getInt("dias")))
        assertFalse(JSONObject(p.licencia()).getBoolean("bloqueado"))
    }

    @Test fun reglasDeLaCola() {
        p.agregar(pistas("fffffffff01", "fffffffff02", "fffffffff03"), "F", "Fallos")
        // A failure that is not final sends the song back, so siguiente now gives fffffffff02.
        Descargas.fallo("fffffffff01", false)
        assertEquals("fffffffff02", Descargas.siguiente()!!.getString("id"))
        Descargas.posponer("fffffffff02")
        // A final failure (the 404 case in Bajador) removes fffffffff03 at once, leaving 2 queued.
        Descargas.fallo("fffffffff03", true)
        assertEquals(2, estado().getInt("cola"))
        repeat(38) { Descargas.fallo("fffffffff01", false) }
        assertEquals(2, estado().getInt("cola"))
        // 1 + 38 + 1 = 40 failures, and the last one drops fffffffff01; fffffffff02 still has 0
        // attempts, so posponer did not count as one.
        Descargas.fallo("fffffffff01", false)
        val resta = Descargas.siguiente()!!
        assertEquals(listOf("fffffffff02", 0, 1), listOf(resta.getString("id"), resta.getInt("intentos"), estado().getInt("cola")))

        p.agregar(pistas("ggggggggggg"), "G", "Quitada")
        p.quitarColeccion("G")
        // The song's collection is gone, so finishing it neither lists it nor keeps its audio
        // file.
        guardar("ggggggggggg")
        assertFalse(estado().getJSONObject("ids").has("ggggggggggg"))
        assertFalse(Descargas.audio("ggggggggggg").exists())
    }
}
