/*
 * Covers ServidorLocal: serving saved files whole and by byte ranges under its base path, and live
 * playback. For live playback, stream data is resolved from the server named by the "youtube"
 * system property, and the chosen stream is proxied.
 */
package com.elsazo.musica

import com.elsazo.musica.suplente.ServidorSuplente
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServidorLocalTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun sirveLoGuardadoEnteroPorRangosYSoloConLaClave() {
        val (_, p) = lanzar("http://127.0.0.1:9")
        p.guardarAjustes("""{"wifi":true}""")
        val id = "guardada_01"
        p.agregar("""[{"id":"$id","titulo":"Uno"}]""", "c1", "Una")
        val audio = ByteArray(100) { it.toByte() }
        Descargas.audio(id).writeBytes(audio); Descargas.portada(id).writeBytes(byteArrayOf(1, 2, 3))
        // Marks the song as done with its 100 bytes, the way the download thread would.
        Descargas.hecha(id, JSONObject().put("id", id), 100)
        val base = p.base()

        assertArrayEquals(audio, pedir("$base/audio/$id").cuerpo)
        val parte = pedir("$base/audio/$id", "bytes=10-19")
        assertEquals(206, parte.codigo)
        // Range 10-19 is inclusive: 10 bytes, reported against the full length of 100.
        assertEquals("bytes 10-19/100", parte.rango)
        assertArrayEquals(audio.copyOfRange(10, 20), parte.cuerpo)
        // A start equal to the length (100) is past the end, so the answer is 416.
        assertEquals(416, pedir("$base/audio/$id", "bytes=100-").codigo)
        // Changing the last segment of the base path gives 404, so that segment must match.
        assertEquals(404, pedir(base.substringBeforeLast('/') + "/otra/audio/$id").codigo)
        assertEquals(404, pedir("$base/audio/corta").codigo)
        assertArrayEquals(byteArrayOf(1, 2, 3), pedir("$base/img/$id").cuerpo)
        val offline = pedir("$base/offline.html")
        assertTrue(offline.tipo!!.startsWith("text/html"))
        // The offline page lists saved songs through the bridge.
        assertTrue(String(offline.cuerpo).contains("Android.lista(null)"))
    }

    @Test fun enVivoPasaElMejorM4aConRangoY502SiNoSeResuelve() {
        val yt = tmp.root
        File(yt, "s").mkdirs()
        val elegido = ByteArray(50) { (it * 3).toByte() }
        File(yt, "s/m4a128").writeBytes(elegido)
        File(yt, "s/otro").writeBytes(ByteArray(10))
        File(yt, "watch").mkdirs()
        // Of these, only the third is expected to be used: WEBMA is skipped, the HLS M4A at 256 is
        // skipped, and 128 beats 48.
        File(yt, "watch/vivo_000001").writeText("""{"audioStreams":[
            {"url":"/s/otro?c=ANDROID","format":"WEBMA","bitrate":160,"itag":251},
            {"url":"/s/otro","format":"M4A","bitrate":256,"itag":1,"delivery":"HLS"},
            {"url":"/s/m4a128?c=IOS","format":"M4A","bitrate":128,"itag":140},
            {"url":"/s/otro","format":"M4A","bitrate":48,"itag":139}]}""")
        // MotorLocal resolves streams against the server named by this property.
        System.setProperty("youtube", ServidorSuplente.iniciar(yt))
        val (_, p) = lanzar("http://127.0.0.1:9")

        // An open range from 5 gives bytes 5 through 49 of the chosen stream.
        val r = pedir(p.base() + "/vivo/vivo_000001", "bytes=5-")
        assertEquals(206, r.codigo)
        assertEquals("audio/mp4", r.tipo)
        assertArrayEquals(elegido.copyOfRange(5, 50), r.cuerpo)

        val fallas = MotorLocal.fallas
        // An id the server cannot resolve gives 502 and adds one to MotorLocal.fallas.
        assertEquals(502, pedir(p.base() + "/vivo/desconocida").codigo)
        assertEquals(fallas + 1, MotorLocal.fallas)
    }
}
