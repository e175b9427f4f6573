package com.elsazo.musica

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

// Servicio en primer plano que muestra la notificación de reproducción y publica la sesión
// multimedia; las acciones de sus botones se entregan a [alAccion].
class ServicioMusica : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private lateinit var sesion: MediaSessionCompat
    private var enPrimerPlano = false
    private var portada: Bitmap? = null
    private var portadaUrl = ""
    private val ejecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        instancia = this

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val canal = NotificationChannel(CANAL, getString(R.string.canal), NotificationManager.IMPORTANCE_LOW)
            canal.setShowBadge(false)
            nm.createNotificationChannel(canal)
        }

        sesion = MediaSessionCompat(this, "RaidMusica").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() = accion("play")
                override fun onPause() = accion("pause")
                override fun onSkipToNext() = accion("next")
                override fun onSkipToPrevious() = accion("prev")
                // Stop is treated as pause.
                override fun onStop() = accion("pause")
                override fun onSeekTo(pos: Long) = accion("seek", pos)
            })
            isActive = true
        }

        // Topes de Wi-Fi (HIGH_PERF en API 29+, FULL en antiguos) y de CPU, sin conteo de referencias.
        val modoWifi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            WifiManager.WIFI_MODE_FULL_HIGH_PERF else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL
        // Without reference counting, one release frees the lock however many times a repaint
        // acquired it.
        wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).createWifiLock(modoWifi, "RaidMusica:wifi")
            .apply { setReferenceCounted(false) }
        cpu = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RaidMusica:cpu")
            .apply { setReferenceCounted(false) }
    }

    private var wifi: WifiManager.WifiLock? = null
    private var cpu: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Botones de la notificación.
        val a = intent?.action
        // Only these four actions come from intents; seek arrives only through the session
        // callback.
        if (a != null && a in setOf("play", "pause", "next", "prev")) {
            accion(a)
        }
        pintar()
        // A 'nothing playing' update that came before onCreate found no instance to stop.
        if (ultimo?.optBoolean("hay") == false) detener()
        // The system does not recreate the service after killing it; a later actualizar starts it
        // again.
        return START_NOT_STICKY
    }

    // Pasa la acción al callback registrado.
    private fun accion(name: String, valor: Long = 0) {
        alAccion?.invoke(name, valor)
    }

    private fun boton(accion: String): PendingIntent {
        val i = Intent(this, ServicioMusica::class.java).setAction(accion)
        // Each action gets its own request code, and FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent instead of adding another.
        return PendingIntent.getService(this, accion.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Lee el último estado recibido y refresca sesión + notificación.
    fun pintar() {
        val j = ultimo ?: return
        val sonando = j.optBoolean("sonando")
        val titulo = j.optString("titulo")
        val artista = j.optString("artista")
        val urlPortada = j.optString("portada")

        // A new URL clears the old cover at once so it is not shown with the next track; an empty
        // URL means no cover and no download.
        if (urlPortada != portadaUrl) {
            portadaUrl = urlPortada
            portada = null
            if (urlPortada.isNotEmpty()) {
                // Downloads run one at a time on the single worker thread, never on the main
                // thread.
                ejecutor.execute {
                    val bmp = bajarImagen(urlPortada)
                    // Runs on the main thread; the URL check drops a download that finished after
                    // the track's cover changed, so an older image never replaces a newer one, and
                    // the instance check drops one that finished after the service was destroyed.
                    principal.post { if (portadaUrl == urlPortada && instancia === this) { portada = bmp; pintar() } }
                }
            }
        }

        val md = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, titulo)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artista)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, j.optLong("dur"))
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, portada)
            .build()
        sesion.setMetadata(md)

        val playback = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SEEK_TO)
            .setState(if (sonando) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                j.optLong("pos"), if (sonando) 1f else 0f)
            .build()
        sesion.setPlaybackState(playback)

        // Tocar la notificación abre la app.
        val abrir = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val noti = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_nota)
            .setContentTitle(titulo)
            .setContentText(artista)
            .setLargeIcon(portada)
            .setContentIntent(abrir)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // visible también en la pantalla bloqueada
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
            .addAction(R.drawable.ic_prev, "Anterior", boton("prev"))
            .addAction(if (sonando) R.drawable.ic_pause else R.drawable.ic_play,
                       if (sonando) "Pausar" else "Reproducir",
                       boton(if (sonando) "pause" else "play"))
            .addAction(R.drawable.ic_next, "Siguiente", boton("next"))
            .setStyle(MediaStyle().setMediaSession(sesion.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .build()

        // startForeground is called only once; later repaints replace the same notification
        // through notify with the same ID.
        if (!enPrimerPlano) {
            // En API 29+ se indica el tipo de servicio en primer plano.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(ID, noti)
            }
            enPrimerPlano = true
        } else {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID, noti)
        }

        // Topes mientras suena: Wi-Fi (ver onCreate) y CPU encendida, esta con tope de 4 h.
        try {
            if (sonando) {
                wifi?.acquire()
                // 4 * 60 * 60 * 1000 = 14,400,000 ms, so the CPU lock ends by itself even if no
                // paused state arrives.
                cpu?.acquire(4 * 60 * 60 * 1000L)
            } else {
                wifi?.release()
                if (cpu?.isHeld == true) cpu?.release()
            }
        } catch (ignorar: Exception) {}
    }

    // Baja la portada y la limita a 512 px de ancho.
    private fun bajarImagen(url: String): Bitmap? = try {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
        }
        con.inputStream.use { ins ->
            BitmapFactory.decodeStream(ins)?.let { b ->
                if (b.width > 512) Bitmap.createScaledBitmap(b, 512, 512 * b.height / b.width, true) else b
            }
        }
    } catch (e: Exception) { null }

    // Saca el servicio del primer plano y lo detiene.
    fun detener() {
        stopForeground(true)
        enPrimerPlano = false
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        detener()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Cleared first so later updates start a new service instead of repainting this one.
        instancia = null
        try {
            wifi?.release()
            if (cpu?.isHeld == true) cpu?.release()
        } catch (ignorar: Exception) {}
        sesion.isActive = false
        sesion.release()
        ejecutor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        private const val CANAL = "reproduccion"
        private const val ID = 7

        // Último estado recibido e instancia viva.
        @Volatile private var ultimo: JSONObject? = null
        @Volatile private var instancia: ServicioMusica? = null
        // Callback que recibe las acciones de los botones (play/pausa/etc.).
        @Volatile var alAccion: ((String, Long) -> Unit)? = null

        private val principal = Handler(Looper.getMainLooper())

        // Guarda el estado de la música. Si "hay" es falso detiene el servicio; si no, lo
        // repinta cuando ya existe o lo arranca cuando está sonando.
        fun actualizar(ctx: Context, o: JSONObject) {
            // Saved before any check so a service started later paints the newest state.
            ultimo = o
            val s = instancia
            if (!o.optBoolean("hay")) {
                // The instance is read once and the call is posted, so it runs on the main thread
                // whatever thread called actualizar.
                if (s != null) principal.post { s.detener() }
                return
            }
            if (s != null) {
                principal.post { if (instancia === s) s.pintar() }
            } else if (o.optBoolean("sonando")) {
                try {
                    ContextCompat.startForegroundService(ctx, Intent(ctx, ServicioMusica::class.java))
                } catch (ignorar: Exception) {}
            }
        }
    }
}
