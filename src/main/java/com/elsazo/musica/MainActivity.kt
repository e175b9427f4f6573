/*
 * Hosts the server's page in a WebView and ties the rest of the app to it. onCreate prepares
 * Descargas and the local server, builds the WebView with the `Android` bridge, and hooks player
 * actions and download changes so they reach the page as JavaScript calls. It then starts the
 * download thread and only afterwards loads the server. Puente methods hand each page call to
 * Descargas, ServicioMusica, MotorLocal or ServidorLocal, converting JSON strings at the boundary.
 */
package com.elsazo.musica

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

// Arranque: la página del servidor RAID en un WebView, con el puente `Android` hacia el almacén,
// el servidor local, el motor en vivo y la notificación.
class MainActivity : Activity() {

    /**
     * Assigned in onCreate, and read by pagina and by the tests through the shadow, so nothing may
     * use it earlier.
     */
    lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before Bajador.iniciar below, because the thread that call starts asks
        // Descargas.siguiente for work straight away.
        Descargas.init(this)
        ServidorLocal.iniciar(this)
        // El extra `servidor` apunta la app a otro servidor (pruebas, arranque local).
        val servidor = intent.getStringExtra("servidor") ?: BuildConfig.SERVIDOR
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Added before loadUrl because WebView only injects the interface into pages loaded
            // after the call.
            addJavascriptInterface(Puente(), "Android")
            webViewClient = object : WebViewClient() {
                // Sin servidor: la página sin conexión, servida por el servidor local.
                override fun onReceivedError(v: WebView, req: WebResourceRequest, e: WebResourceError) {
                    // Only a failed main-frame load swaps pages; a failing image or script leaves
                    // the current page in place.
                    if (req.isForMainFrame) v.loadUrl(ServidorLocal.base + "/offline.html")
                }
            }
        }
        setContentView(web)
        // The action name is quoted as a JS string literal and the value is inserted as is, so
        // "next" with 0 becomes alAccion("next", 0).
        ServicioMusica.alAccion = { accion, valor -> pagina("alAccion(${JSONObject.quote(accion)}, $valor)") }
        Descargas.alCambio = { pagina("alCambio()") }
        // A later onCreate in the same process only points the running thread at this server; no
        // second thread is started.
        Bajador.iniciar(this, servidor)
        web.loadUrl(servidor)
    }

    /**
     * evaluateJavascript has to run on the UI thread, while the callbacks above may be invoked
     * from other threads.
     */
    private fun pagina(js: String) = runOnUiThread { web.evaluateJavascript(js, null) }

    // Puente que la página llama como `Android.metodo(...)`.
    inner class Puente {
        @JavascriptInterface fun agregar(lista: String, ref: String, nombre: String) = Descargas.agregar(JSONArray(lista), ref, nombre)
        @JavascriptInterface fun estado() = Descargas.estadoJson()
        @JavascriptInterface fun lista(ref: String?) = Descargas.listaJson(ref)
        @JavascriptInterface fun colecciones() = Descargas.coleccionesJson()
        @JavascriptInterface fun quitarColeccion(ref: String) = JSONArray(Descargas.quitarColeccion(ref)).toString()
        @JavascriptInterface fun quitarCancion(id: String) = Descargas.quitarCancion(id)
        @JavascriptInterface fun borrarTodo() = JSONArray(Descargas.borrarTodo()).toString()
        @JavascriptInterface fun ajustes() = Descargas.ajustesJson()
        @JavascriptInterface fun guardarAjustes(json: String) = Descargas.guardarAjustes(json)
        @JavascriptInterface fun licencia() = Descargas.licenciaJson()
        @JavascriptInterface fun licenciaOk(tope: Int, dias: Int) = Descargas.licenciaOk(tope, dias)
        @JavascriptInterface fun musica(estado: String) = ServicioMusica.actualizar(this@MainActivity, JSONObject(estado))
        @JavascriptInterface fun preparar(ids: String) = JSONArray(ids).let { a -> MotorLocal.prepararVarias(List(a.length()) { a.getString(it) }) }
        @JavascriptInterface fun base() = ServidorLocal.base
        @JavascriptInterface fun motor() = JSONObject().put("exitos", MotorLocal.exitos).put("fallas", MotorLocal.fallas)
            .put("msTotal", MotorLocal.msTotal).put("ultimoError", MotorLocal.ultimoError).toString()
    }
}
