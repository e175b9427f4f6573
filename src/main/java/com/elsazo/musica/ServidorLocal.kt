package com.elsazo.musica

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * Servidor HTTP mínimo en local que entrega el material descargado y hace de proxy
 * para la reproducción en vivo. El reproductor lee de aquí por streaming y con soporte
 * de rango (seek). Solo se atienden rutas que empiezan por la clave aleatoria.
 */
object ServidorLocal {

    /**
     * Set only by iniciar, and read by atender for assets, so iniciar must run before any request
     * arrives.
     */
    private lateinit var app: Context
    @Volatile private var socket: ServerSocket? = null
    private val hilos = Executors.newCachedThreadPool()

    /**
     * 12 random bytes as 24 lowercase hex characters, generated again in each process.
     */
    val clave: String = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Stays empty until iniciar opens the socket, including when the bind fails.
     */
    @Volatile
    var base: String = ""
        private set

    @Synchronized
    fun iniciar(ctx: Context) {
        // Being synchronized and returning early when a socket exists means repeated calls never
        // open a second server.
        if (socket != null) return
        app = ctx.applicationContext
        val s = try {
            // Port 0 lets the system pick a free port, and the backlog is 16. Any failure returns
            // silently with base still empty.
            ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        } catch (e: Exception) {
            return
        }
        socket = s
        base = "http://127.0.0.1:${s.localPort}/$clave"
        // The accept loop ends when accept throws, for example after the socket is closed.
        hilos.execute {
            while (!s.isClosed) {
                val c = try {
                    s.accept()
                } catch (e: Exception) {
                    break
                }
                hilos.execute { atender(c) }
            }
        }
    }

    private fun atender(c: Socket) {
        try {
            // A client that sends nothing for 15 s makes a read throw, and the finally block then
            // closes the socket.
            c.soTimeout = 15000
            // ISO-8859-1 maps each byte to one char, so header bytes can never fail to decode.
            val ent = c.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val primera = ent.readLine() ?: return
            val partes = primera.split(" ")
            if (partes.size < 2) return
            val metodo = partes[0]          // GET o HEAD
            val ruta = partes[1].substringBefore('?')
            var rango: String? = null
            // Reads headers up to the blank line and keeps only Range. If Range appears more than
            // once, the last value wins.
            while (true) {
                val l = ent.readLine() ?: break
                if (l.isEmpty()) break
                if (l.startsWith("Range:", ignoreCase = true)) rango = l.substringAfter(':').trim()
            }
            val sal = c.getOutputStream()
            // For example, "/<clave>/audio/abcdefghijk" gives [clave, "audio", "abcdefghijk"].
            val segs = ruta.trim('/').split('/')
            if (segs.size < 2 || segs[0] != clave) {
                responder(sal, 404, "text/plain", null, null, rango, metodo); return
            }
            // The id must be exactly 11 characters from [A-Za-z0-9_-], otherwise it is null. A
            // null id makes responder answer 404, because total stays -1.
            val id = segs.getOrNull(2)?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{11}")) }
            when (segs[1]) {
                "offline.html" -> {
                    // The offline page ignores Range because null is passed for it.
                    val bytes = app.assets.open("offline/offline.html").use { it.readBytes() }
                    responder(sal, 200, "text/html; charset=utf-8", null, bytes, null, metodo)
                }
                "audio" -> {
                    responder(sal, 200, "audio/ogg", id?.let(Descargas::audio), null, rango, metodo)
                }
                "img" -> {
                    responder(sal, 200, "image/jpeg", id?.let(Descargas::portada), null, rango, metodo)
                }
                "letra" -> {
                    responder(sal, 200, "application/json; charset=utf-8", id?.let(Descargas::letra), null, rango, metodo)
                }
                "vivo" -> {
                    // Reproducción en vivo: el enlace se resuelve cuando el reproductor lo pide.
                    proxyYoutube(sal, id, rango, metodo)
                }
                else -> responder(sal, 404, "text/plain", null, null, null, metodo)
            }
        } catch (_: Exception) {
        } finally {
            // All exceptions above are swallowed, so the only result of an error is a closed
            // connection.
            try { c.close() } catch (_: Exception) { }
        }
    }

    private fun responder(
        sal: OutputStream,
        codigoBase: Int,
        tipo: String,
        f: File?,
        bytes: ByteArray?,
        rango: String?,
        metodo: String
    ) {
        // -1 means there is nothing to serve, either because no bytes were given or because the
        // file is missing.
        val total = when {
            bytes != null -> bytes.size.toLong()
            f != null && f.exists() -> f.length()
            else -> -1L
        }
        if (codigoBase != 200 || total < 0) {
            sal.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n".toByteArray())
            sal.flush(); return
        }
        var desde = 0L
        var hasta = total - 1
        var parcial = false
        if (rango != null && total > 0) {
            // With total=1000: "bytes=100-" gives 100..999, "bytes=100-5000" gives 100..999,
            // "bytes=-300" gives 700..999, "bytes=-" stays 0..999 but as a 206, and "bytes=1000-"
            // gives 416. Ranges are skipped when total is 0.
            val m = Regex("bytes=(\\d*)-(\\d*)").find(rango)
            if (m != null) {
                parcial = true
                val a = m.groupValues[1].toLongOrNull()
                val b = m.groupValues[2].toLongOrNull()
                when {
                    a != null -> { desde = a; if (b != null) hasta = minOf(b, hasta) }
                    b != null -> desde = maxOf(0L, total - b)
                }
                if (desde > hasta || desde >= total) {
                    sal.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$total\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    sal.flush(); return
                }
            }
        }
        // For an empty file this is 0, so only the headers are sent.
        val largo = hasta - desde + 1
        val cab = StringBuilder()
        cab.append(if (parcial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
        cab.append("Content-Type: $tipo\r\n")
        cab.append("Content-Length: $largo\r\n")
        cab.append("Accept-Ranges: bytes\r\n")
        cab.append("Access-Control-Allow-Origin: *\r\n")
        cab.append("Cache-Control: no-cache\r\n")
        cab.append("Connection: close\r\n")
        if (parcial) cab.append("Content-Range: bytes $desde-$hasta/$total\r\n")
        cab.append("\r\n")
        sal.write(cab.toString().toByteArray())
        if (metodo != "HEAD" && largo > 0) {
            if (bytes != null) {
                // toInt is fine here because an in-memory array's size is itself an Int.
                sal.write(bytes, desde.toInt(), largo.toInt())
            } else {
                // f is non-null here because total ≥ 0 without bytes requires an existing file.
                f!!.inputStream().use { copiar(it, sal, desde, largo) }
            }
        }
        sal.flush()
    }

    /**
     * Reproducción en vivo: resuelve la URL del audio y la pasa por el servidor local
     * para que el reproductor la lea por streaming. Responde 502 si la resolución falla.
     */
    private fun proxyYoutube(sal: OutputStream, id: String?, rango: String?, metodo: String) {
        if (id == null) { responder(sal, 404, "text/plain", null, null, null, metodo); return }
        // Up to two attempts. If the resolver throws, the reply is 502 at once with no retry.
        for (intento in 0 until 2) {
            val rec = try {
                MotorLocal.resolver(id)
            } catch (_: Exception) {
                sal.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n".toByteArray())
                sal.flush(); return
            }
            val req = Request.Builder()
                .url(rec.url)
                .header("User-Agent", rec.ua)
                .header("Range", rango ?: "bytes=0-")
                .build()
            val r = try {
                MotorLocal.http.newCall(req).execute()
            } catch (_: Exception) {
                null
            }
            // Only 200 and 206 are relayed. The upstream Content-Length and Content-Range are
            // copied when present, and the content type comes from rec.
            if (r != null && (r.code == 200 || r.code == 206)) {
                r.use { rp ->
                    val cab = StringBuilder()
                    cab.append(if (rp.code == 206) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
                    cab.append("Content-Type: ").append(rec.tipo).append("\r\n")
                    cab.append("Accept-Ranges: bytes\r\n")
                    cab.append("Access-Control-Allow-Origin: *\r\n")
                    cab.append("Cache-Control: no-cache\r\n")
                    cab.append("Connection: close\r\n")
                    rp.header("Content-Length")?.let { cab.append("Content-Length: ").append(it).append("\r\n") }
                    rp.header("Content-Range")?.let { cab.append("Content-Range: ").append(it).append("\r\n") }
                    cab.append("\r\n")
                    sal.write(cab.toString().toByteArray())
                    if (metodo != "HEAD") rp.body?.byteStream()?.use { it.copyTo(sal, 65536) }
                    sal.flush()
                }
                return
            }
            // Closing the unused response frees its connection. olvidar drops the cached
            // resolution so the second attempt calls resolver again.
            r?.close()
            MotorLocal.olvidar(id)   // fallo (¿enlace expirado?): se reintenta una vez fresca
            if (intento == 1) {
                sal.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n".toByteArray())
                sal.flush(); return
            }
        }
    }

    /**
     * skip may skip fewer bytes than asked, hence the loop. It stops if skip makes no progress,
     * and the copy then starts early.
     */
    private fun copiar(ent: InputStream, sal: OutputStream, desde: Long, cuantos: Long) {
        var salta = desde
        while (salta > 0) {
            val s = ent.skip(salta)
            if (s <= 0) break
            salta -= s
        }
        val buf = ByteArray(65536)
        var restan = cuantos
        // Copies at most cuantos bytes in 64 KiB chunks, stopping early at end of stream.
        while (restan > 0) {
            val n = ent.read(buf, 0, minOf(buf.size.toLong(), restan).toInt())
            if (n < 0) break
            sal.write(buf, 0, n)
            restan -= n
        }
    }
}
