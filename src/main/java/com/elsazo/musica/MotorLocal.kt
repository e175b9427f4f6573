/*
 * Turns a YouTube video id into a direct audio stream URL through the NewPipe extractor, with all
 * of its HTTP traffic sent through one shared OkHttp client. resolver first checks a per-id cache
 * of Audio results. Concurrent lookups of the same id are serialized with a lock object kept in
 * enCurso. NewPipe is initialized lazily, then the best stream is chosen and the timing and
 * success or failure counters are updated. prepararVarias gives up to four ids to a two-thread
 * pool, so later resolver calls can find them already cached.
 */
package com.elsazo.musica

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

object MotorLocal {

    private const val UA_ESCRITORIO =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    @Volatile
    private var iniciado = false

    /**
     * Being synchronized, this runs NewPipe.init once even when pool threads and callers race, and
     * every resolver call passes through here before extracting.
     */
    @Synchronized
    fun iniciar() {
        if (iniciado) return
        NewPipe.init(Descargador(), Localization("es", "MX"), ContentCountry("MX"))
        iniciado = true
    }

    /**
     * Maps a video id to its last resolved Audio. Expired entries stay here until replaced or
     * removed by olvidar, but enCache stops returning them.
     */
    private val cache = ConcurrentHashMap<String, Audio>()
    /**
     * Holds one lock object per id being resolved. prepararVarias also reads it to skip ids
     * already in flight.
     */
    private val enCurso = ConcurrentHashMap<String, Any>()

    private val preparar: ExecutorService = Executors.newFixedThreadPool(2)

    @Volatile var ultimoError: String = ""
    @Volatile var exitos: Int = 0
    @Volatile var fallas: Int = 0
    @Volatile var msTotal: Long = 0

    /**
     * Adapter that NewPipe uses for its requests. The desktop UA is the default, but any header
     * NewPipe supplies replaces it, because each supplied name is cleared before its values are
     * added.
     */
    private class Descargador : Downloader() {
        override fun execute(request: Request): Response {
            val datos = request.dataToSend()
            val metodo = request.httpMethod()
            val peticion = okhttp3.Request.Builder()
                .url(request.url())
                .method(
                    metodo,
                    when {
                        datos != null -> datos.toRequestBody()
                        // OkHttp requires a body for POST, so an empty one is sent when NewPipe
                        // gives no data.
                        metodo == "POST" -> ByteArray(0).toRequestBody()
                        else -> null
                    }
                )
                .header("User-Agent", UA_ESCRITORIO)
            for ((clave, valores) in request.headers()) {
                peticion.removeHeader(clave)
                for (valor in valores) peticion.addHeader(clave, valor)
            }
            http.newCall(peticion.build()).execute().use { r ->
                if (r.code == 429) {
                    throw ReCaptchaException("YouTube pidió verificación (429)", request.url())
                }
                // The body is read inside use, before the response is closed, and the URL reported
                // is the final one after any redirects.
                return Response(
                    r.code,
                    r.message,
                    r.headers.toMultimap(),
                    r.body?.string(),
                    r.request.url.toString()
                )
            }
        }
    }

    data class Audio(
        val url: String,
        val tipo: String,
        val ua: String,
        val vence: Long,
        val ms: Long,
        val itag: Int,
        val kbps: Int
    )

    fun olvidar(id: String) {
        cache.remove(id)
    }

    fun enCache(id: String): Audio? {
        val audio = cache[id] ?: return null
        // Example: an entry with vence 1,000,000 is returned at now 939,999 but not at 940,000,
        // which keeps at least a minute of margin.
        return if (audio.vence > System.currentTimeMillis() + 60_000L) audio else null
    }

    @Throws(IOException::class, ExtractionException::class)
    fun resolver(id: String): Audio {
        enCache(id)?.let { return it }
        // Threads asking for the same id get the same lock object, so only one extraction per id
        // runs at a time.
        val candado: Any = enCurso.getOrPut(id) { Any() }
        synchronized(candado) {
            // A thread that waited on the lock finds the result the holder just cached and returns
            // without extracting again.
            enCache(id)?.let { return it }
            iniciar()
            val t0 = SystemClock.elapsedRealtime()
            try {
                val info = StreamInfo.getInfo(
                    ServiceList.YouTube,
                    "https://www.youtube.com/watch?v=$id"
                )

                // Direct progressive URLs are preferred, and any URL-backed stream is used only
                // when none exist. In the pool, M4A wins over bitrate: with M4A at 128 and WEBM at
                // 160, the M4A is chosen.
                val pool = info.audioStreams.filter {
                    it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP
                }
                    .ifEmpty { info.audioStreams.filter { it.isUrl } }
                val mejor: AudioStream = pool
                    .filter { it.format == MediaFormat.M4A }
                    .maxByOrNull { it.averageBitrate }
                    ?: pool.maxByOrNull { it.averageBitrate }
                    ?: throw IllegalStateException("YouTube no dio audio para esta canción")

                val url = mejor.content
                // El UA debe coincidir con el cliente que generó la URL
                val ua = when {
                    YoutubeParsingHelper.isAndroidStreamingUrl(url) -> YoutubeParsingHelper.getAndroidUserAgent(null)
                    YoutubeParsingHelper.isIosStreamingUrl(url) -> YoutubeParsingHelper.getIosUserAgent(null)
                    YoutubeParsingHelper.isVisionOsStreamingUrl(url) -> YoutubeParsingHelper.getVisionOsUserAgent(null)
                    else -> UA_ESCRITORIO
                }
                // The expire parameter is read as seconds and scaled to milliseconds, so
                // expire=100 gives 100,000. Without it, the entry lasts five hours from now.
                val vence = Regex("[?&]expire=(\\d+)").find(url)
                    ?.groupValues?.get(1)?.toLongOrNull()?.times(1000L)
                    ?: (System.currentTimeMillis() + 5 * 60 * 60 * 1000L)

                val audio = Audio(
                    url = url,
                    tipo = mejor.format?.mimeType ?: "audio/mp4",
                    ua = ua,
                    vence = vence,
                    ms = SystemClock.elapsedRealtime() - t0,
                    itag = mejor.itag,
                    kbps = mejor.averageBitrate
                )
                cache[id] = audio
                synchronized(this) { exitos++; msTotal += audio.ms }
                return audio
            } catch (t: Exception) {
                synchronized(this) { fallas++ }
                // The message is capped at 200 characters, and the exception is rethrown after
                // counting.
                ultimoError = (t.message ?: t.javaClass.simpleName).take(200)
                throw t
            } finally {
                // Dropping the lock lets a later call for this id, for example after olvidar or
                // expiry, start a fresh extraction.
                enCurso.remove(id)
            }
        }
    }

    /** Precarga en segundo plano hasta 4 pistas. */
    fun prepararVarias(ids: List<String>) {
        // Ids that are already cached or in flight are skipped. Failures are ignored here, since
        // the only effect wanted is a filled cache.
        for (id in ids.take(4)) {
            if (enCache(id) != null) continue
            if (enCurso.containsKey(id)) continue
            preparar.execute {
                try {
                    resolver(id)
                } catch (e: Exception) {
                }
            }
        }
    }
}
