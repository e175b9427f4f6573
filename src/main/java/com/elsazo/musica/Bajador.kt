package com.elsazo.musica

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import okhttp3.Request

// Un hilo que baja la cola de Descargas del servidor RAID: audio, portada y letra de cada canción.
object Bajador {

    private const val ESPERA = 2000L
    @Volatile private var servidor = ""
    private var hilo: Thread? = null

    private class ErrorHttp(val codigo: Int) : Exception("HTTP $codigo")

    // Arranca el hilo una sola vez; otro arranque solo cambia el servidor.
    @Synchronized
    fun iniciar(ctx: Context, url: String) {
        servidor = url
        if (hilo != null) return
        val red = ctx.applicationContext.getSystemService(ConnectivityManager::class.java)
        hilo = Thread({ while (true) paso(red) }, "RaidDescargas").apply { isDaemon = true; start() }
    }

    private fun enWifi(red: ConnectivityManager?) =
        red?.getNetworkCapabilities(red.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    private fun paso(red: ConnectivityManager?) {
        val tarea = Descargas.siguiente()
        if (tarea == null || (Descargas.getSoloWifi() && !enWifi(red))) { Thread.sleep(ESPERA); return }
        val id = tarea.getString("id"); val pista = tarea.getJSONObject("pista")
        try {
            val bytes = bajar("$servidor/audio/$id?kbps=${Descargas.getKbps()}", Descargas.audio(id), false)
            pista.optString("mini").takeIf { it.isNotEmpty() }?.let { bajar(it, Descargas.portada(id), true) }
            bajar("$servidor/letra/$id", Descargas.letra(id), true)
            Descargas.hecha(id, pista, bytes)
        } catch (e: ErrorHttp) {
            Descargas.fallo(id, e.codigo == 404)
        } catch (e: IOException) {
            // Sin conexión: la canción va al final y se espera.
            Descargas.posponer(id); Thread.sleep(ESPERA)
        }
    }

    // Baja a un temporal y lo renombra al completar. Con `opcional`, un 404 solo dice que no hay.
    private fun bajar(url: String, f: File, opcional: Boolean): Long {
        MotorLocal.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (opcional && r.code == 404) return 0
            if (!r.isSuccessful) throw ErrorHttp(r.code)
            val tmp = File(f.path + ".part")
            tmp.outputStream().use { r.body!!.byteStream().copyTo(it) }
            if (!tmp.renameTo(f)) throw IOException("no se pudo guardar $f")
            return f.length()
        }
    }
}
