/*
 * Shows an alert screen over the lock screen that turns the display on and keeps it lit. Its
 * content comes from the intent extras "from", "body" and "email", passed to Popup.build. A new
 * intent reaching the running activity replaces the stored intent and renders again. Closing calls
 * TalkieService.dismiss and then finish. Replies go to TalkieService.reply with that email.
 */
package cl.renmetec.talkie

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/**
 * Pantalla de aviso que se muestra sobre la pantalla bloqueada y la
 * enciende. Lee el remitente y el mensaje de los extras del intent.
 */
class AlertActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the Activity methods; older versions fall back to the deprecated
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // This flag is set on every version, so the screen stays on while the alert is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        render(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This keeps getIntent() pointing at the newest alert.
        setIntent(intent)
        render(intent)
    }

    private fun render(i: Intent) {
        // An intent without "email" yields an empty string, which passes canReply false, so no
        // reply options appear.
        val email = i.getStringExtra("email") ?: ""
        val view = Popup.build(
            this,
            i.getStringExtra("from") ?: "Talkie",
            i.getStringExtra("body") ?: "",
            email.isNotEmpty(),
            onClose = {
                TalkieService.dismiss()
                finish()
            },
            onReply = { t -> TalkieService.reply(email, t) }
        )
        setContentView(view)
    }
}
