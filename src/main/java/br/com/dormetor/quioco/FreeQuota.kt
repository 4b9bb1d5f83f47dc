/*
 * Counts copies used against a daily cap, kept in private shared preferences as a day string and a
 * used count. A stored day other than today counts as zero used, so the tally restarts on each new
 * day.
 */
package br.com.dormetor.quioco

import android.content.Context
import java.time.LocalDate
import kotlin.math.max

class FreeQuota(context: Context) {
    private val prefs = context.getSharedPreferences("kiosk_free", Context.MODE_PRIVATE)
    private fun today() = LocalDate.now().toString()

    fun left(): Int {
        val used = if (prefs.getString("day", null) == today()) prefs.getInt("used", 0) else 0
        // With 20 allowed and 23 used, this returns 0 rather than -3.
        return max(0, DAILY_LIMIT - used)
    }

    fun add(copies: Int) {
        val d = today()
        val used = if (prefs.getString("day", null) == d) prefs.getInt("used", 0) else 0
        prefs.edit().putString("day", d).putInt("used", used + copies).apply()
    }

    companion object {
        const val DAILY_LIMIT = 20
        val LIMIT_MESSAGE =
            "Hoje restam 0 cópias de $DAILY_LIMIT permitidas. Volte amanhã! " +
                "Para imprimir sem limite, conheça o printshop.example."
    }
}
