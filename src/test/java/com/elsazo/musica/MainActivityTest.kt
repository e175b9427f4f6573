/*
 * Checks MainActivity's wiring under Robolectric: loading the server from the launch extra,
 * switching to the local offline page on a main-frame error, and the round trip from page state to
 * the player notification and back to the page.
 */
package com.elsazo.musica

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_CONNECT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun abreElServidorDelExtraYSinConexionLaPaginaLocal() {
        // Port 9 on localhost is unreachable, so any real load would fail.
        val (act, puente) = lanzar("http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9/", shadowOf(act.web).lastLoadedUrl)
        // The local server is up as soon as the activity is, and it answers unknown paths with
        // 404.
        assertEquals(404, pedir(puente.base() + "/nada").codigo)

        // Robolectric performs no real page loads, so the failure is built by hand and passed
        // straight to the client.
        val pedido = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1:9/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_CONNECT
            override fun getDescription() = "sin conexión"
        }
        shadowOf(act.web).webViewClient.onReceivedError(act.web, pedido, error)
        assertEquals(puente.base() + "/offline.html", shadowOf(act.web).lastLoadedUrl)
    }

    @Test fun laMusicaPintaLaNotificacionYDevuelveLosBotonesALaPagina() {
        val (act, puente) = lanzar("http://127.0.0.1:9/")
        puente.musica("""{"hay":true,"sonando":true,"titulo":"Uno","artista":"Ana","dur":1000,"pos":10}""")
        // musica asks for ServicioMusica to be started; the test creates that service itself from
        // the recorded intent.
        val pedido = shadowOf(act.application).nextStartedService
        assertEquals(ServicioMusica::class.java.name, pedido.component!!.className)
        val ctl = Robolectric.buildService(ServicioMusica::class.java, pedido).create().startCommand(0, 1)
        val noti = shadowOf(ctl.get()).lastForegroundNotification
        assertEquals("Uno", noti.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ana", noti.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // With sonando true, the middle button is Pausar.
        assertEquals(listOf("Anterior", "Pausar", "Siguiente"), noti.actions.map { it.title.toString() })

        ctl.get().onStartCommand(Intent("next"), 0, 2)
        // The page call is posted to the UI thread, so the main looper must run before it can be
        // seen.
        ShadowLooper.idleMainLooper()
        assertEquals("alAccion(\"next\", 0)", shadowOf(act.web).lastEvaluatedJavascript)

        puente.musica("""{"hay":false}""")
        ShadowLooper.idleMainLooper()
        // With nothing to play, the service stops itself.
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
    }
}
