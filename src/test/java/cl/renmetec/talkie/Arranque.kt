package cl.renmetec.talkie

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Arranque, no es una prueba: la app como la abriría Android, con el stub en 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun correr() {
        val stub = Stub(8765)
        TalkieService.url = stub.url
        val app = RuntimeEnvironment.getApplication()
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(
            Class.forName(lanzador.component!!.className).asSubclass(Activity::class.java), lanzador).setup()
        println("Página: " + shadowOf(vistas(main.get().window.decorView).first { it is WebView } as WebView).lastLoadedUrl)
        Robolectric.buildService(TalkieService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        main.pause().stop()
        ShadowSettings.setCanDrawOverlays(true) // como si el usuario lo hubiera permitido
        println("App en segundo plano")
        val fin = System.currentTimeMillis() + 1000L * Integer.getInteger("segundos", 120)
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            val i = shadowOf(app).nextStartedActivity
            if (i?.component?.className == AlertActivity::class.java.name) {
                val t = textos(Robolectric.buildActivity(AlertActivity::class.java, i).setup().get().window.decorView)
                println("Aviso de ${t[0]}: ${t[1]} (respuestas: ${if ("Responder" in t) "sí" else "no"})")
            }
            Thread.sleep(200)
        }
        stub.parar()
    }
}
