package br.com.dormetor.quioco

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Trava do menu Administração. Guarda só um derivado do PIN (PBKDF2/SHA-256 com
 * sal), nunca o número de fato. Depois de algumas tentativas erradas, o app
 * bloqueia por um tempo crescente para ninguém ficar chutando PINs.
 */
class AdminLock(context: Context) {

    private val prefs = context.getSharedPreferences("kiosk_admin", Context.MODE_PRIVATE)

    val isSet: Boolean get() = prefs.getString("pinHash", null) != null

    /**
     * Grava o PIN antigo como derivado, se ainda não houver PIN guardado, ele tiver
     * ao menos 4 dígitos e não for o PIN de fábrica ("1234"). Caso contrário, não grava nada.
     */
    fun migrate(legacyPin: String) {
        // Legacy PINs need only 4 digits, below MIN_LENGTH.
        if (!isSet && legacyPin.length >= 4 && legacyPin != "1234" && legacyPin.all { it.isDigit() }) {
            save(legacyPin)
        }
    }

    fun save(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = derive(pin, salt)
        // A new PIN also clears the failure count and any lock.
        prefs.edit()
            .putString("pinHash", "${salt.b64()}:${hash.b64()}")
            .remove("failures").remove("lockedUntil")
            .apply()
    }

    sealed interface Result {
        data object Ok : Result
        data class Wrong(val triesLeft: Int) : Result
        data class Locked(val seconds: Int) : Result
    }

    fun check(pin: String): Result {
        // Checked before deriving, so attempts during a lock don't add failures. Milliseconds
        // round up: 1500 ms → 2 s.
        lockRemainingMillis?.let { return Result.Locked(((it + 999) / 1000).toInt()) }
        // With no PIN, or a malformed stored value, the result is Wrong(0) and no failure is
        // counted.
        val stored = prefs.getString("pinHash", null) ?: return Result.Wrong(0)
        val split = stored.split(":")
        if (split.size != 2) return Result.Wrong(0)
        val salt = Base64.decode(split[0], Base64.NO_WRAP)
        val expected = Base64.decode(split[1], Base64.NO_WRAP)
        // Compares in time independent of where the bytes differ.
        if (MessageDigest.isEqual(derive(pin, salt), expected)) {
            prefs.edit().remove("failures").remove("lockedUntil").apply()
            return Result.Ok
        }
        val failures = prefs.getInt("failures", 0) + 1
        // The counter is reset only by a correct PIN or save(), so each wrong PIN after the fifth
        // locks again, for longer.
        prefs.edit().putInt("failures", failures).apply()
        if (failures < FREE_TRIES) return Result.Wrong(FREE_TRIES - failures)
        // Lock doubles from 60 s at the fifth failure: 5→60, 6→120, 7→240; the shift is capped at
        // 6, so 60·64=3840 is cut to 3600.
        val seconds = minOf(3600, 60 * (1 shl minOf(failures - FREE_TRIES, 6)))
        prefs.edit().putLong("lockedUntil", System.currentTimeMillis() + seconds * 1000L).apply()
        return Result.Locked(seconds)
    }

    private val lockRemainingMillis: Long? get() {
        val left = prefs.getLong("lockedUntil", 0L) - System.currentTimeMillis()
        return if (left > 0) left else null
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun ByteArray.b64() = Base64.encodeToString(this, Base64.NO_WRAP)

    companion object {
        private const val ITERATIONS = 120_000
        private const val FREE_TRIES = 5  // tentativas erradas antes de começar o bloqueio

        const val MIN_LENGTH = 6

        /** Trava por senha: de 6 a 12 números, sem repetir o mesmo nem fazer sequências fáceis. */
        fun isAcceptable(pin: String): Boolean {
            if (pin.length !in MIN_LENGTH..12) return false
            if (!pin.all { it.isDigit() }) return false
            return !isTrivial(pin)
        }

        /** Verdadeiro se todos os dígitos forem iguais ou seguirem uma sequência de passo 1 ou -1. */
        fun isTrivial(pin: String): Boolean {
            val digits = pin.map { it - '0' }
            if (digits.size < 2) return true
            // "123456" gives steps {1} and is trivial; "1212" gives {1,-1} and is accepted.
            val steps = digits.zipWithNext { a, b -> b - a }.toSet()
            return steps == setOf(0) || steps == setOf(1) || steps == setOf(-1)
        }

        /** O motivo de não aceitar uma senha nova. Null = tudo certo. */
        fun problem(newPin: String, confirm: String): String? = when {
            !isAcceptable(newPin) ->
                "Use de $MIN_LENGTH a 12 números, sem repetir o mesmo número nem fazer sequências."
            newPin != confirm -> "Os dois PINs não são iguais."
            else -> null
        }

        // Minutes round up: 61 s → "2 minuto(s)".
        fun duration(seconds: Int) =
            if (seconds < 60) "$seconds segundos" else "${(seconds + 59) / 60} minuto(s)"
    }
}
