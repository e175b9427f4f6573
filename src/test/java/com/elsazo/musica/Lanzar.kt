package com.elsazo.musica

import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Lanza MainActivity como Android, apuntada a `servidor`, y da el puente que registró.
fun lanzar(servidor: String): Pair<MainActivity, MainActivity.Puente> {
    val i = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("servidor", servidor)
    val act = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    return act to shadowOf(act.web).getJavascriptInterface("Android") as MainActivity.Puente
}

class Respuesta(val codigo: Int, val tipo: String?, val rango: String?, val cuerpo: ByteArray)

// GET como el reproductor, con un Range opcional.
fun pedir(url: String, rango: String? = null): Respuesta {
    val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    rango?.let { c.setRequestProperty("Range", it) }
    val cuerpo = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
    return Respuesta(c.responseCode, c.contentType, c.getHeaderField("Content-Range"), cuerpo)
}

// Espera (hasta 15 s) a que el hilo de descargas cumpla `hecho`.
fun esperar(hecho: () -> Boolean) {
    val fin = System.currentTimeMillis() + 15_000
    while (!hecho() && System.currentTimeMillis() < fin) Thread.sleep(100)
    org.junit.Assert.assertTrue("no terminó a tiempo", hecho())
}
