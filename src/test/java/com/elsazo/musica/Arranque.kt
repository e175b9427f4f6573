package com.elsazo.musica

import com.elsazo.musica.suplente.ServidorSuplente
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.lang.reflect.InvocationTargetException

// Arranque local (no es una prueba; surefire no lo corre, ver `arrancar`): Robolectric hace de
// Android y la entrada estándar de página. Sirve la carpeta -Dcarpeta con el servidor suplente,
// lanza MainActivity apuntada a él y pasa cada línea `metodo [args JSON]` al puente `Android`.
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val srv = ServidorSuplente.iniciar(File(System.getProperty("carpeta", ".")))
        System.setProperty("youtube", srv)
        val (act, puente) = lanzar(srv)
        println("cargada: ${shadowOf(act.web).lastLoadedUrl}\nbase: ${puente.base()}")
        var ultimo: String? = null
        System.`in`.bufferedReader().forEachLine { l ->
            if (l.isBlank()) return@forEachLine
            val args = JSONArray(l.substringAfter(' ', "[]"))
            val m = puente.javaClass.methods.first { it.name == l.substringBefore(' ') && it.parameterCount == args.length() }
            val valores = m.parameterTypes.mapIndexed<Class<*>, Any?> { i, t -> if (t == Int::class.java) args.getInt(i) else args.opt(i)?.toString() }
            val r = try { m.invoke(puente, *valores.toTypedArray()) } catch (e: InvocationTargetException) { "error: ${e.cause}" }
            println("= ${r ?: ""}")
            ShadowLooper.idleMainLooper()
            shadowOf(act.web).lastEvaluatedJavascript?.takeIf { it != ultimo }?.let { println("página: $it"); ultimo = it }
        }
    }
}
