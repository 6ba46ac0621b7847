package cl.renmetec.talkie

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val control = Robolectric.buildActivity(MainActivity::class.java)

    private fun abrir(): MainActivity = control.setup().get().also { shadowOf(app).clearNextStartedActivities() }

    private fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    private fun siguiente() = shadowOf(app).nextStartedActivity

    @Test
    fun cargaLaWebConSusAjustes() {
        val w = web(abrir())
        assertEquals(MainActivity.URL, shadowOf(w).lastLoadedUrl)
        assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled)
        assertFalse(w.settings.mediaPlaybackRequiresUserGesture || w.settings.allowFileAccess)
    }

    @Test
    fun enlacesDelDominioQuedanDentro() {
        val w = web(abrir())
        fun va(u: String) = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
                if (m.name == "getUrl") Uri.parse(u) else null
            } as WebResourceRequest)
        assertFalse(va("https://dispatch.example/talkie/canal"))
        assertFalse(va("https://radio.dispatch.example/"))
        assertNull(siguiente())
        assertTrue(va("https://xdispatch.example/"))
        val i = siguiente()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("xdispatch.example", i.data!!.host)
        assertTrue(va("mailto:central"))
        assertNull(siguiente())
    }

    @Test
    fun microfonoParaLaPaginaSoloConPermiso() {
        val w = web(abrir())
        var r = ""
        val pedido = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(MainActivity.URL)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(res: Array<String>) { r = "grant " + res.joinToString() }
            override fun deny() { r = "deny" }
        }
        shadowOf(w).webChromeClient.onPermissionRequest(pedido)
        assertEquals("deny", r)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(w).webChromeClient.onPermissionRequest(pedido)
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, r)
    }

    @Test
    fun atrasVuelveEnLaHistoriaOPasaAlFondo() {
        val a = abrir()
        shadowOf(web(a)).pushEntryToHistory("uno")
        shadowOf(web(a)).pushEntryToHistory("dos")
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun alVolverYSalirAvisaALaWebYArrancaElServicio() {
        val w = web(abrir())
        assertTrue(MainActivity.visible)
        assertEquals("window.talkieHidden=false;window.talkieResume&&talkieResume()",
            shadowOf(w).lastEvaluatedJavascript)
        assertEquals(TalkieService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        control.pause()
        assertFalse(MainActivity.visible)
        assertEquals("window.talkieHidden=true", shadowOf(w).lastEvaluatedJavascript)
    }

    @Test
    fun pidePasosEnOrdenUnoPorVezYSinRepetir() {
        val a = control.setup().get()
        val permisos = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            permisos.requestedPermissions)
        shadowOf(app).clearNextStartedActivities()
        for (paso in listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, null)) {
            control.pause().resume()
            val i = siguiente()
            assertEquals(paso, i?.action)
            assertNull(siguiente())
            if (i != null) assertEquals("package:" + a.packageName, i.dataString)
        }
        assertSame(permisos, shadowOf(a).lastRequestedPermission)
    }
}
