package br.com.dormetor.quioco

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import java.time.LocalDate
import kotlin.math.max

/**
 * Guarda a chave, a contagem dos prints de demonstração e o maior dia já visto
 * no armazenamento local do dispositivo.
 */
class LicenseStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("kiosk_license", Context.MODE_PRIVATE)

    /** ID aleatório da loja (5 bytes), gerado uma vez e guardado. */
    val storeId: ByteArray = readStoreId() ?: createStoreId()

    private fun readStoreId(): ByteArray? {
        val enc = prefs.getString(KEY_STORE, null) ?: return null
        val decoded = runCatching { Base64.decode(enc, Base64.NO_WRAP) }.getOrNull() ?: return null
        return decoded.takeIf { it.size == 5 }
    }

    private fun createStoreId(): ByteArray {
        val id = ByteArray(5).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString(KEY_STORE, Base64.encodeToString(id, Base64.NO_WRAP)).apply()
        return id
    }

    private val demoUsed: Int get() = prefs.getInt(KEY_DEMO_USED, 0)

    /** Dia atual, impedido de voltar usando o maior dia já visto (defesa contra virar a data). */
    private fun today(): Int {
        val real = LicenseCodec.dayNumber(LocalDate.now())
        // On the first call the stored maximum defaults to the real day. For example, stored 500
        // and clock 480 give 500.
        val effective = max(real, prefs.getInt(KEY_MAX_DAY, real))
        // The value is written on every call, so the high-water mark persists after the clock is
        // turned back.
        prefs.edit().putInt(KEY_MAX_DAY, effective).apply()
        return effective
    }

    fun state(): LicenseState {
        val code = prefs.getString(KEY_CODE, null)
        val until = code?.let { LicenseCodec.verify(it, storeId) }
        return if (until != null) {
            // The expiry day is inclusive.
            if (today() <= until) LicenseState.Active(LicenseCodec.date(until))
            else LicenseState.Expired(LicenseCodec.date(until))
        } else {
            val remaining = LicenseCodec.DEMO_PRINTS - demoUsed
            // Any remaining ≤ 0, including negatives from extra recorded prints, means DemoOver.
            if (remaining > 0) LicenseState.Demo(remaining) else LicenseState.DemoOver
        }
    }

    /** Guarda a chave só se ela for válida; retorna o dia de vencimento (desde o epoch) ou null. */
    fun activate(code: String): Int? {
        val until = LicenseCodec.verify(code, storeId) ?: return null
        // The stored form keeps any PK1- prefix, and state() re-verifies it on every call.
        prefs.edit().putString(KEY_CODE, code.filterNot { it.isWhitespace() }).apply()
        return until
    }

    fun recordDemoPrint() {
        prefs.edit().putInt(KEY_DEMO_USED, demoUsed + 1).apply()
    }

    private companion object {
        const val KEY_STORE = "storeId"
        const val KEY_CODE = "code"
        const val KEY_DEMO_USED = "demoUsed"
        const val KEY_MAX_DAY = "maxDay"
    }
}
