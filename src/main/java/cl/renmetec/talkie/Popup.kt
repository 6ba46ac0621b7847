/*
 * Builds in code a dark overlay holding a centred white card with the sender, the message in large
 * bold text and an "Entendido" button that calls onClose. When canReply is true, a "Responder"
 * link is added. Tapping it hides the link and reveals a two-column grid of quick replies. Tapping
 * a reply calls onReply with its text and then onClose. No state is kept between calls, and the
 * root view is returned for the caller to install.
 */
package cl.renmetec.talkie

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Ventana emergente centrada: remitente, mensaje, botón para cerrar y,
 *  si se puede responder, respuestas rápidas con emoji. */
object Popup {

    /**
     * Each entry is both the chip label and the exact string passed to onReply.
     */
    val RESPUESTAS = listOf(
        "👍 Entendido", "🏃 Voy yo", "🕐 Luego lo veo",
        "⏳ Dame un momento", "✅ Listo", "❌ No puedo ahora", "❓ Repite, por favor"
    )

    fun build(
        ctx: Context,
        from: String,
        body: String,
        canReply: Boolean,
        onClose: () -> Unit,
        onReply: (String) -> Unit
    ): View {
        val dm = ctx.resources.displayMetrics
        // Converts dp to pixels by truncation, so at density 2.75, dp(28) gives 77.
        fun dp(v: Int) = (v * dm.density).toInt()
        // Builds a solid rounded background whose corner radius is given in dp.
        fun fondo(color: Int, radio: Int) = GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radio).toFloat()
        }

        // The 0xCC alpha leaves the screen behind faintly visible around the card.
        val root = FrameLayout(ctx).apply { setBackgroundColor(0xCC142346.toInt()) }
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(26), dp(28), dp(22))
            background = fondo(0xFFFFFFFF.toInt(), 28)
        }
        // Solo el REMITENTE (sin prefijo de marca) y el MENSAJE.
        val tFrom = TextView(ctx).apply {
            text = from; textSize = 15f
            setTextColor(0xFF6B7A96.toInt()); gravity = Gravity.CENTER
        }
        card.addView(tFrom)
        val tBody = TextView(ctx).apply {
            text = body; textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF1D2F4F.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(24))
        }
        card.addView(tBody)

        // OK siempre presente.
        val ok = TextView(ctx).apply {
            text = "Entendido"; textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
            background = fondo(0xFFF7A400.toInt(), 30)
            setPadding(dp(40), dp(14), dp(40), dp(14))
            setOnClickListener { onClose() }
        }
        card.addView(ok)

        if (canReply) {
            val grid = GridLayout(ctx).apply {
                // The grid starts hidden, and only the link's click listener shows it.
                columnCount = 2; visibility = View.GONE
            }
            for (t in RESPUESTAS) {
                val chip = TextView(ctx).apply {
                    text = t; textSize = 15f
                    setTextColor(0xFF1D2F4F.toInt()); gravity = Gravity.CENTER
                    background = fondo(0xFFEEF2FA.toInt(), 20)
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                    // onReply runs before onClose, so in AlertActivity the reply is sent before
                    // the dismissal and finish.
                    setOnClickListener { onReply(t); onClose() }
                }
                grid.addView(chip, GridLayout.LayoutParams().apply {
                    // Zero width with weight 1 splits the row equally between the two columns;
                    // seven replies leave one chip alone on the last row.
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(dp(4), dp(4), dp(4), dp(4))
                })
            }
            val link = TextView(ctx).apply {
                text = "Responder"; textSize = 14f
                setTextColor(0xFF5A7EBE.toInt())
                paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(14), dp(16), dp(6))
                // Here visibility refers to the link itself, so one tap swaps the link for the
                // grid.
                setOnClickListener { visibility = View.GONE; grid.visibility = View.VISIBLE }
            }
            card.addView(link)
            card.addView(grid)
        }

        // The width is capped at 520 dp and keeps 20 dp free on each side. At 1080 px and density
        // 3, min(1560, 960) gives 960 px.
        val ancho = minOf(dp(520), dm.widthPixels - dp(40))
        root.addView(card, FrameLayout.LayoutParams(
            ancho, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return root
    }
}
