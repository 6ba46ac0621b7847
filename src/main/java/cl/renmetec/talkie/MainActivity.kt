package cl.renmetec.talkie

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Contenedor WebView de la web del Talkie.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val URL = "https://dispatch.example/talkie/"

        /** ¿La app está en primer plano? */
        @Volatile
        var visible: Boolean = false
    }

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        web = WebView(this)
        setContentView(web)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // A URL with no host is cancelled outright, neither loaded here nor opened
                // elsewhere.
                val host = request.url.host ?: return true
                // Only the exact domain and its subdomains stay in the WebView; the leading dot
                // keeps a host like "xdispatch.example" out. Everything else opens in another app.
                return if (host == "dispatch.example" || host.endsWith(".dispatch.example")) {
                    false // dentro de la app
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    true
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(req: PermissionRequest) {
                runOnUiThread {
                    // Grants every requested resource, but only while the app holds RECORD_AUDIO;
                    // otherwise the page gets a denial.
                    if (granted(Manifest.permission.RECORD_AUDIO)) req.grant(req.resources)
                    else req.deny()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // At the root of the history the task goes to the background instead of finishing,
                // so the page and its session stay loaded.
                if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })
        web.loadUrl(URL)
    }

    override fun onResume() {
        super.onResume()
        // Volatile so reads from other threads see the latest value.
        visible = true
        web.onResume()
        // Al volver a la app: avisa a la web y cierra el aviso del servicio.
        web.evaluateJavascript(
            "window.talkieHidden=false;window.talkieResume&&talkieResume()", null)
        // Opening the app clears any pending alert; the service is started on every resume so it
        // keeps running.
        TalkieService.dismiss()
        ContextCompat.startForegroundService(this, Intent(this, TalkieService::class.java))
        // Runs on every resume so, after returning from a Settings screen, the next missing step
        // is requested.
        checkSetup()
    }

    override fun onPause() {
        // Al salir de la app: avisa a la web de que quedó oculta.
        visible = false
        // Written before pausing so the session cookies survive if the process is killed in the
        // background.
        CookieManager.getInstance().flush() // persiste la sesión en disco
        web.evaluateJavascript("window.talkieHidden=true", null)
        super.onPause()
    }

    /**
     * Per instance: each step is asked at most once per activity instance, and a recreated
     * activity asks again.
     */
    private var askedBattery = false
    private var askedFsi = false
    private var askedOverlay = false

    private var askedPerms = false
    private val permLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { } // sigue onResume, tras el diálogo

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /** Pide, en orden y una sola vez, lo que falta para avisar como un walkie:
     *  permisos en la misma app, luego batería, pantalla completa y
     *  superposición (Ajustes). */
    private fun checkSetup() {
        val need = mutableListOf<String>()
        if (!granted(Manifest.permission.RECORD_AUDIO)) need += Manifest.permission.RECORD_AUDIO
        if (Build.VERSION.SDK_INT >= 33 &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            need += Manifest.permission.POST_NOTIFICATIONS
        }
        // One request per call, and it returns so no Settings screen opens over the dialog. A
        // denial is not asked again; the flow moves on to battery.
        if (need.isNotEmpty() && !askedPerms) {
            // Los dos permisos salen DENTRO de la app (no abre Ajustes).
            askedPerms = true
            permLauncher.launch(need.toTypedArray())
            return
        }
        // Después, los toques en Ajustes (no hay ventana in-app para estos).
        val pm = getSystemService(PowerManager::class.java)
        if (!pm.isIgnoringBatteryOptimizations(packageName) && !askedBattery) {
            askedBattery = true
            startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
            return
        }
        // Android 14+: "Mostrar sobre otras apps en pantalla completa" (FullScreenIntent).
        if (Build.VERSION.SDK_INT >= 34) {
            val nm = getSystemService(NotificationManager::class.java)
            if (!nm.canUseFullScreenIntent() && !askedFsi) {
                askedFsi = true
                startActivity(Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")))
                return
            }
        }
        // Last step, so no return is needed.
        if (!Settings.canDrawOverlays(this) && !askedOverlay) {
            askedOverlay = true
            startActivity(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        }
    }
}
