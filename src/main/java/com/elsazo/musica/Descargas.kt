/*
 * Keeps a per-device record of downloaded songs, the collections that asked for them and a pending
 * download queue, all as one JSON tree held in memory and written to indice.json under the app's
 * private files directory, with audio, cover and lyrics files beside it. init must run before
 * anything else, because it loads the index and the settings. Each later change goes through
 * synchronized methods that edit the in-memory tree, then call guardar to rewrite the file and
 * avisar to fire the change callback. A downloader drives the queue with siguiente, then hecha,
 * posponer or fallo, while agregar and the removal methods reshape the collections and the queue.
 */
package com.elsazo.musica

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// === RAID Música — almacenamiento local ===
// Cada móvil guarda las canciones de Música que eligió.
// Todo bajo filesDir (privado de la app).
object Descargas {

    lateinit var prefs: SharedPreferences
    private lateinit var dir: File
    private lateinit var indice: File

    // Índice: { "canciones": {id: {...pista}}, "colecciones": {ref: {nombre,ids[]}}, "cola": [ {id,pista,intentos} ] }
    private var datos = JSONObject()

    @Synchronized
    fun init(ctx: Context) {
        // Later calls return early once dir is set, so the index is read from disk only once per
        // process.
        if (::dir.isInitialized) return
        dir = File(ctx.filesDir, "descargas").apply { mkdirs() }
        File(dir, "img").mkdirs(); File(dir, "letra").mkdirs()
        indice = File(dir, "indice.json")
        prefs = ctx.getSharedPreferences("raid_descargas", Context.MODE_PRIVATE)
        // A missing or unparseable index gives an empty object, and the three top-level keys are
        // then filled in, so the accessors below can assume they exist.
        datos = try { JSONObject(indice.readText()) } catch (e: Exception) { JSONObject() }
        if (!datos.has("canciones")) datos.put("canciones", JSONObject())
        if (!datos.has("colecciones")) datos.put("colecciones", JSONObject())
        if (!datos.has("cola")) datos.put("cola", JSONArray())
    }

    /**
     * These return the live objects inside datos, so any change made through them is a change to
     * the index itself.
     */
    private fun canciones() = datos.getJSONObject("canciones")
    private fun cols() = datos.getJSONObject("colecciones")
    private fun cola() = datos.getJSONArray("cola")

    private fun guardar() {
        // The whole JSON is written to a temporary file first and then renamed over indice.json.
        val tmp = File(dir, "indice.json.tmp"); tmp.writeText(datos.toString()); tmp.renameTo(indice)
    }

    // Callback que se invoca cuando cambian las descargas
    @Volatile var alCambio: (() -> Unit)? = null
    /**
     * Fired after every change that listeners should see; posponer saves without calling it.
     */
    private fun avisar() { alCambio?.invoke() }

    // ---------------- rutas y URLs locales ----------------
    fun audio(id: String) = File(dir, "$id.opus")
    /**
     * Cover URLs point at ServidorLocal.base when it is non-empty, otherwise at a fixed host.
     */
    private fun imgUrl(id: String) = if (ServidorLocal.base.isNotEmpty()) "${ServidorLocal.base}/img/$id" else "https://local-host.example/img/$id"
    fun portada(id: String) = File(dir, "img/$id.jpg")
    fun letra(id: String) = File(dir, "letra/$id.json")

    // ---------------- ajustes ----------------
    fun getKbps() = prefs.getInt("kbps", 64)
    fun getSoloWifi() = prefs.getBoolean("wifi", false)
    /**
     * tope and dias default to 0 and 30 here, and only licenciaOk writes them.
     */
    fun ajustesJson() = JSONObject().put("kbps", getKbps()).put("wifi", getSoloWifi())
        .put("tope", prefs.getInt("tope", 0)).put("dias", prefs.getInt("dias", 30)).toString()
    /**
     * Only kbps and wifi are read from the input; a kbps of 48 or less is stored as 48 and
     * anything else as 64, so 32 gives 48 and 96 or a missing value gives 64.
     */
    fun guardarAjustes(json: String) {
        val o = JSONObject(json)
        prefs.edit()
            .putInt("kbps", if (o.optInt("kbps", 64) <= 48) 48 else 64)
            .putBoolean("wifi", o.optBoolean("wifi", false)).apply()
    }

    // ---------------- licencia ----------------
    fun licenciaOk(tope: Int, dias: Int) {
        // The stored tope is the limit that agregar checks.
        prefs.edit().putLong("validado", System.currentTimeMillis())
            .putInt("tope", tope).putInt("dias", dias).putBoolean("vencida", false).apply()
    }
    // La app NUNCA bloquea sola.
    fun licenciaJson(): String {
        // Reports unblocked whatever the stored licence values are.
        return JSONObject().put("bloqueado", false).toString()
    }

    // ---------------- consultas ----------------
    @Synchronized fun tengo(id: String) = canciones().has(id) && audio(id).exists()
    @Synchronized fun total() = canciones().length()
    @Synchronized fun pendientes() = cola().length()

    // Estado: ids descargados + progreso por colección
    @Synchronized
    fun estadoJson(): String {
        // For a collection with ids [a,b,c], where a is downloaded and b is queued, the result is
        // n=1, total=3, bajando=true; bytes sums the size recorded by hecha.
        val ids = JSONObject(); var bytes = 0L
        for (id in canciones().keys()) { ids.put(id, 1); bytes += canciones().getJSONObject(id).optLong("bytes", 0) }
        val enCola = HashSet<String>()
        for (i in 0 until cola().length()) enCola.add(cola().getJSONObject(i).getString("id"))
        val col = JSONObject()
        for (ref in cols().keys()) {
            val o = cols().getJSONObject(ref); val arr = o.getJSONArray("ids")
            var n = 0; var bajando = false
            for (i in 0 until arr.length()) { val id = arr.getString(i); if (canciones().has(id)) n++; if (enCola.contains(id)) bajando = true }
            col.put(ref, JSONObject().put("n", n).put("total", arr.length()).put("bajando", bajando).put("nombre", o.optString("nombre")))
        }
        return JSONObject().put("ids", ids).put("col", col).put("cola", cola().length()).put("total", canciones().length()).put("bytes", bytes).toString()
    }

    @Synchronized
    fun listaJson(ref: String? = null): String {
        // A known ref keeps the collection's own order, filtered to downloaded songs; a null or
        // unknown ref lists every song, newest first by the t that hecha sets.
        val ids = mutableListOf<String>()
        if (ref != null && cols().has(ref)) {
            val arr = cols().getJSONObject(ref).getJSONArray("ids")
            for (i in 0 until arr.length()) if (canciones().has(arr.getString(i))) ids.add(arr.getString(i))
        } else {
            for (id in canciones().keys()) ids.add(id)
            ids.sortByDescending { canciones().getJSONObject(it).optLong("t", 0) } // más nuevo primero
        }
        val out = JSONArray()
        for (id in ids) {
            // Each entry is copied, so adding mini does not change the stored index.
            val o = JSONObject(canciones().getJSONObject(id).toString())
            if (portada(id).exists()) o.put("mini", imgUrl(id))
            out.put(o)
        }
        return out.toString()
    }

    // Colecciones descargadas (con número de canciones + miniatura)
    @Synchronized
    fun coleccionesJson(): String {
        val out = JSONArray()
        for (ref in cols().keys()) {
            val o = cols().getJSONObject(ref); val arr = o.getJSONArray("ids")
            // mini is the first downloaded member that has a cover; collections with no downloaded
            // songs are left out.
            var n = 0; var mini = ""
            for (i in 0 until arr.length()) {
                val id = arr.getString(i)
                if (canciones().has(id)) { n++; if (mini.isEmpty() && portada(id).exists()) mini = id }
            }
            if (n > 0) out.put(JSONObject().put("ref", ref).put("nombre", o.optString("nombre")).put("n", n)
                .put("mini", if (mini.isEmpty()) "" else imgUrl(mini)))
        }
        return out.toString()
    }

    // ---------------- cola ----------------
    @Synchronized
    fun agregar(lista: JSONArray, ref: String, nombre: String): String {
        val tope = prefs.getInt("tope", 0)               // 0 = sin límite
        val nuevos = mutableListOf<JSONObject>()
        val enCola = HashSet<String>(); for (i in 0 until cola().length()) enCola.add(cola().getJSONObject(i).getString("id"))
        for (i in 0 until lista.length()) {
            val pista = lista.optJSONObject(i) ?: continue; val id = pista.optString("id")
            // Entries that are not objects, whose id is not exactly 11 characters, or that are
            // already downloaded or queued are skipped; adding to enCola also drops duplicates
            // inside lista.
            if (id.length != 11 || canciones().has(id) || enCola.contains(id)) continue
            nuevos.add(pista); enCola.add(id)
        }
        // The limit counts downloaded, queued and new songs together. With tope 100, 90
        // downloaded, 5 queued and 8 new, 103 exceeds 100, so libres is 5 and an error is returned
        // with nothing changed.
        if (tope > 0 && canciones().length() + cola().length() + nuevos.size > tope) {
            val libres = tope - canciones().length() - cola().length()
            val msg = if (libres <= 0) "Llegaste al máximo de $tope canciones descargadas. Quita algunas para bajar más."
                      else "Solo caben $libres canciones más (máximo $tope). Quita algunas descargas."
            return JSONObject().put("error", msg).toString()
        }
        // registrar la colección (también si ya todo estaba)
        val c = cols().optJSONObject(ref) ?: JSONObject().put("nombre", nombre).put("ids", JSONArray())
        val set = HashSet<String>(); val arr = c.getJSONArray("ids")
        for (i in 0 until arr.length()) set.add(arr.getString(i))
        for (i in 0 until lista.length()) {
            val id = lista.optJSONObject(i)?.optString("id") ?: continue
            if (id.length == 11 && set.add(id)) arr.put(id)
        }
        c.put("nombre", nombre); cols().put(ref, c)
        // New songs go to the end of the queue with intentos 0, keeping the full pista so hecha
        // can store it later.
        for (pista in nuevos) cola().put(JSONObject().put("id", pista.getString("id")).put("pista", pista).put("intentos", 0))
        guardar(); avisar()
        return JSONObject().put("ok", true).put("nuevas", nuevos.size).toString()
    }

    // Quitar una colección: borra sus canciones que no estén en OTRA colección, y quita
    // la carpeta. Devuelve los ids borrados.
    @Synchronized
    fun quitarColeccion(ref: String): List<String> {
        // An unknown ref returns an empty list without saving.
        val c = cols().optJSONObject(ref) ?: return emptyList()
        cols().remove(ref)
        val enOtra = HashSet<String>()
        // Ids still listed by any other collection are protected; every other id loses its files
        // and its index and queue entries.
        for (r in cols().keys()) { val a = cols().getJSONObject(r).getJSONArray("ids"); for (i in 0 until a.length()) enOtra.add(a.getString(i)) }
        val borrados = mutableListOf<String>()
        val arr = c.getJSONArray("ids")
        for (i in 0 until arr.length()) { val id = arr.getString(i); if (!enOtra.contains(id)) { borrarArchivos(id); borrados.add(id) } }
        guardar(); avisar(); return borrados
    }

    // Quitar una sola canción (de todas sus colecciones).
    @Synchronized
    fun quitarCancion(id: String) {
        // The loop walks backwards so removing an element does not skip the one after it.
        for (ref in cols().keys()) { val a = cols().getJSONObject(ref).getJSONArray("ids"); for (i in a.length() - 1 downTo 0) if (a.getString(i) == id) a.remove(i) }
        borrarArchivos(id); guardar(); avisar()
    }

    // Borrar toda la música
    @Synchronized
    fun borrarTodo(): List<String> {
        val todos = mutableListOf<String>(); for (id in canciones().keys()) todos.add(id)
        // Every plain file in dir except indice.json is deleted, then the contents of img and
        // letra, and the index is reset to empty keys; the ids that were indexed beforehand are
        // returned.
        dir.listFiles()?.forEach { if (it.isFile && it.name != "indice.json") it.delete() }
        File(dir, "img").listFiles()?.forEach { it.delete() }
        File(dir, "letra").listFiles()?.forEach { it.delete() }
        datos = JSONObject().put("canciones", JSONObject()).put("colecciones", JSONObject()).put("cola", JSONArray())
        guardar(); avisar(); return todos
    }

    /**
     * Removes the song from the index and the queue and deletes its three files, but leaves
     * collection lists to the callers.
     */
    private fun borrarArchivos(id: String) {
        canciones().remove(id)
        for (i in cola().length() - 1 downTo 0) if (cola().getJSONObject(i).getString("id") == id) cola().remove(i)
        audio(id).delete(); portada(id).delete(); letra(id).delete()
    }

    // ---------------- cola de descarga ----------------
    @Synchronized fun siguiente(): JSONObject? = if (cola().length() > 0) JSONObject(cola().getJSONObject(0).toString()) else null

    @Synchronized
    fun hecha(id: String, pista: JSONObject, bytes: Long) {
        // If no collection still lists the id, it was removed while downloading, so its files are
        // deleted; otherwise a copy of pista is stored with bytes and a timestamp t.
        for (i in cola().length() - 1 downTo 0) if (cola().getJSONObject(i).getString("id") == id) cola().remove(i)
        var enUso = false
        for (r in cols().keys()) { val a = cols().getJSONObject(r).getJSONArray("ids"); for (i in 0 until a.length()) if (a.getString(i) == id) enUso = true }
        if (!enUso) { audio(id).delete(); portada(id).delete(); letra(id).delete() }   // se quitó mientras bajaba: no la guardes
        else { canciones().put(id, JSONObject(pista.toString()).put("bytes", bytes).put("t", System.currentTimeMillis())) }
        guardar(); avisar()
    }
    /**
     * Moves the first matching entry to the back of the queue and saves without notifying
     * listeners.
     */
    @Synchronized fun posponer(id: String) { for (i in 0 until cola().length()) { val o = cola().getJSONObject(i); if (o.getString("id") == id) { cola().remove(i); cola().put(o); break } }; guardar() }
    @Synchronized
    fun fallo(id: String, definitivo: Boolean) {
        // Only the first match is handled: intentos is incremented and the entry goes back at the
        // end unless definitivo is set or the count reaches 40, so intentos 39 becomes 40 and the
        // entry is dropped.
        for (i in 0 until cola().length()) { val o = cola().getJSONObject(i); if (o.getString("id") != id) continue
            cola().remove(i); val n = o.optInt("intentos") + 1
            if (!definitivo && n < 40) cola().put(o.put("intentos", n))
            break }
        guardar(); avisar()
    }
}
