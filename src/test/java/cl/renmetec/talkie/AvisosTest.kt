package cl.renmetec.talkie

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/** El servicio como lo arranca la app, contra el stub, y la pantalla de aviso. */
@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    companion object {
        lateinit var stub: Stub

        @BeforeClass @JvmStatic
        fun arrancarStub() { stub = Stub() }

        @AfterClass @JvmStatic
        fun pararStub() = stub.parar()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var servicio: ServiceController<TalkieService>

    @Before
    fun arrancarApp() {
        TalkieService.url = stub.url
        // onResume llama a TalkieService.dismiss() antes de que el servicio exista.
        main.setup()
        servicio = Robolectric.buildService(TalkieService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun pararApp() { servicio.destroy() }

    private fun alerta(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .activeNotifications.map { it.notification }.lastOrNull { it.fullScreenIntent != null }

    private fun esperarAlerta(body: String): Intent {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            val i = alerta()?.let { shadowOf(it.fullScreenIntent).savedIntent }
            if (i?.getStringExtra("body") == body) return i
            Thread.sleep(100)
        }
        throw AssertionError("sin alerta para $body")
    }

    private fun pantalla(i: Intent) = Robolectric.buildActivity(AlertActivity::class.java, i).setup()

    private fun raiz(a: AlertActivity) = a.findViewById<View>(android.R.id.content)

    @Test
    fun mensajeConLaAppOcultaLevantaLaAlertaYSeResponde() {
        main.pause()
        stub.enviar("from" to "Central", "body" to "Carga en andén 3", "email" to "central@renmetec.cl")
        val i = esperarAlerta("Carga en andén 3")
        assertEquals("Central", i.getStringExtra("from"))
        assertEquals("central@renmetec.cl", i.getStringExtra("email"))
        // Sin permiso de superposición queda solo la notificación de pantalla completa.
        assertNull(shadowOf(app).nextStartedActivity)

        val a = pantalla(i).get()
        assertEquals(listOf("Central", "Carga en andén 3", "Entendido", "Responder"), textos(raiz(a)).take(4))
        tocar(raiz(a), "Responder")
        val vistos = vistas(raiz(a)).filter { it.isShown }.map { (it as? TextView)?.text }
        assertTrue(vistos.containsAll(Popup.RESPUESTAS) && "Responder" !in vistos)
        tocar(raiz(a), Popup.RESPUESTAS[1])
        assertEquals("respuesta para central@renmetec.cl: " + Popup.RESPUESTAS[1], stub.esperar("respuesta"))
        assertTrue(a.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        stub.enviar("from" to "Bodega", "body" to "Sin correo")
        assertEquals("", esperarAlerta("Sin correo").getStringExtra("email"))
        val abierta = shadowOf(app).nextStartedActivity
        assertEquals(AlertActivity::class.java.name, abierta.component!!.className)
        assertEquals("Sin correo", abierta.getStringExtra("body"))
    }

    @Test
    fun conLaAppVisibleNoHayAlerta() {
        ShadowSettings.setCanDrawOverlays(true)
        stub.enviar("from" to "Central", "body" to "Visto en la web")
        stub.esperar("entregados")
        // Con el segundo mensaje entregado, el primero ya pasó entero por el servicio.
        stub.enviar("from" to "Central", "body" to "Otro")
        stub.esperar("entregados")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(alerta())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun entendidoQuitaLaAlertaYCierra() {
        main.pause()
        stub.enviar("from" to "Central", "body" to "Descarga lista")
        val a = pantalla(esperarAlerta("Descarga lista")).get()
        tocar(raiz(a), "Entendido")
        assertNull(alerta())
        assertTrue(a.isFinishing)
    }

    @Test
    fun pantallaDeAvisoSinDatosYConUnAvisoNuevo() {
        val c = pantalla(Intent(app, AlertActivity::class.java))
        assertEquals(listOf("Talkie", "", "Entendido"), textos(raiz(c.get())))
        c.newIntent(Intent(app, AlertActivity::class.java).putExtra("from", "Central").putExtra("body", "Nuevo"))
        assertEquals(listOf("Central", "Nuevo", "Entendido"), textos(raiz(c.get())))
    }
}
