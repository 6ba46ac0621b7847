package cl.renmetec.talkie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/** Servicio en primer plano: con la app oculta, cada mensaje nuevo del servidor
 *  es un aviso sobre la pantalla bloqueada (AlertActivity). */
class TalkieService : Service() {

    companion object {
        /** Servidor del Talkie; las pruebas y el arranque lo apuntan al stub en 127.0.0.1. */
        var url = MainActivity.URL
        private const val PAUSA = 3000L
        private const val ID_SERVICIO = 1
        private const val ID_AVISO = 2

        @Volatile
        private var activo: TalkieService? = null

        /** Quita el aviso pendiente; si el servicio aún no corre, no hace nada. */
        fun dismiss() {
            activo?.getSystemService(NotificationManager::class.java)?.cancel(ID_AVISO)
        }

        /** Envía la respuesta rápida al servidor, fuera del hilo principal. */
        fun reply(email: String, text: String) {
            thread {
                try {
                    pedir("responder", "to=" + URLEncoder.encode(email, "UTF-8") +
                        "&text=" + URLEncoder.encode(text, "UTF-8"))
                } catch (e: IOException) {
                    Log.w("Talkie", "respuesta no enviada", e)
                }
            }
        }

        /** GET, o POST con formulario, con la cookie de sesión de la web. */
        private fun pedir(ruta: String, form: String? = null): String {
            val c = URL(url + ruta).openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 10000
            CookieManager.getInstance().getCookie(url)?.let { c.setRequestProperty("Cookie", it) }
            if (form != null) {
                c.doOutput = true
                c.outputStream.use { it.write(form.toByteArray()) }
            }
            return c.inputStream.bufferedReader().use { it.readText() }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private var hilo: Thread? = null

    override fun onCreate() {
        super.onCreate()
        activo = this
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel("servicio", "Talkie activo", NotificationManager.IMPORTANCE_MIN),
                NotificationChannel("avisos", "Avisos", NotificationManager.IMPORTANCE_HIGH)))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(ID_SERVICIO, NotificationCompat.Builder(this, "servicio")
            .setSmallIcon(applicationInfo.icon).setContentTitle("Talkie activo")
            .setOngoing(true).build())
        // MainActivity lo arranca en cada onResume: un solo hilo que escucha.
        if (hilo == null) hilo = thread(isDaemon = true) { escuchar() }
        return START_STICKY
    }

    override fun onDestroy() {
        hilo?.interrupt()
        hilo = null
        activo = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    private fun escuchar() {
        while (true) {
            try {
                val avisos = JSONArray(pedir("avisos"))
                for (k in 0 until avisos.length()) {
                    val m = avisos.getJSONObject(k)
                    val i = Intent(this, AlertActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    for (c in listOf("from", "body", "email")) i.putExtra(c, m.optString(c, null))
                    main.post { alertar(i) }
                }
            } catch (e: Exception) {
                Log.w("Talkie", "sin avisos; se reintenta", e)
            }
            try {
                Thread.sleep(PAUSA)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun alertar(i: Intent) {
        // Con la app visible la propia web muestra el mensaje.
        if (MainActivity.visible) return
        val pi = PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        getSystemService(NotificationManager::class.java).notify(ID_AVISO,
            NotificationCompat.Builder(this, "avisos")
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(i.getStringExtra("from")).setContentText(i.getStringExtra("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setFullScreenIntent(pi, true).setAutoCancel(true).build())
        // Con permiso de superposición se abre enseguida, sobre la pantalla bloqueada.
        if (Settings.canDrawOverlays(this)) startActivity(i)
    }
}
