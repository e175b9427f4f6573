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
