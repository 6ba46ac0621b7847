package cl.renmetec.talkie

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Corre stubs/TalkieServer.java en 127.0.0.1 y guarda lo que imprime. */
class Stub(puerto: Int = ServerSocket(0).use { it.localPort }) {
    val url = "http://127.0.0.1:$puerto/talkie/"
    private val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/TalkieServer.java", "$puerto").redirectErrorStream(true).start()
    private val lineas = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) {
            p.inputStream.bufferedReader().forEachLine { println("stub: $it"); lineas.put(it) }
        }
        esperar("Talkie stub")
    }

    /** Espera la próxima línea del stub que empiece así. */
    fun esperar(inicio: String): String {
        while (true) {
            val l = lineas.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("el stub no dijo $inicio")
            if (l.startsWith(inicio)) return l
        }
    }

    /** Encola un mensaje, como un despachador; lo que el stub dijo antes se descarta. */
    fun enviar(vararg campos: Pair<String, String>) {
        lineas.clear()
        val c = URL(url + "enviar").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { o ->
            o.write(campos.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        c.inputStream.close()
    }

    fun parar() = p.destroy()
}

fun vistas(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else listOf()

fun textos(v: View) = vistas(v).filterIsInstance<TextView>().map { it.text.toString() }

fun tocar(v: View, texto: String) = vistas(v).first { (it as? TextView)?.text == texto }.performClick()
