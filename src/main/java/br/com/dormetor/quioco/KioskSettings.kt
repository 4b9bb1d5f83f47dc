/*
 * Holds the kiosk's configuration as an immutable value. toRemoteJson writes every field except
 * adminPin, and applyRemote merges an incoming JSON object into a new copy, checking and clamping
 * each key on its own.
 */
package br.com.dormetor.quioco

import org.json.JSONObject

data class KioskSettings(
    val kioskName: String = "Estação de Impressão",
    val adminPin: String = "",
    val idleTimeoutSeconds: Int = 90,
    val maxCopies: Int = 10,
    val maxItems: Int = 20,
    val pricePerPageCents: Int = 0,
    val payerEmail: String = "",
    val paymentTimeoutSeconds: Int = 300,
    val wifiName: String = "",
    val wifiPassword: String = ""
) {
    fun toRemoteJson(): JSONObject = JSONObject()
        .put("kioskName", kioskName)
        .put("pricePerPageCents", pricePerPageCents)
        .put("maxCopies", maxCopies)
        .put("maxItems", maxItems)
        .put("idleTimeoutSeconds", idleTimeoutSeconds)
        .put("paymentTimeoutSeconds", paymentTimeoutSeconds)
        .put("payerEmail", payerEmail)
        .put("wifiName", wifiName)
        .put("wifiPassword", wifiPassword)

    /** Returns the value only when it is present AND valid; else null (field keeps current). */
    private fun JSONObject.optValidInt(key: String, valid: (Int) -> Boolean): Int? = if (has(key) && !isNull(key)) {
            // Int.MIN_VALUE is the fallback optInt returns for non-numeric values, so a value like
            // "abc" gives null and the field keeps its current value. A real MIN_VALUE input is
            // rejected the same way.
            optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && valid(it) }
        } else null

    private fun JSONObject.optValidString(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

    /** Field-by-field: each valid present value overrides; missing/invalid keep the current. */
    fun applyRemote(o: JSONObject): KioskSettings {
        // A blank or all-whitespace name keeps the current name. For example, "  Loja  " becomes
        // "Loja", and longer names are cut to 40 characters.
        val newName = o.optValidString("kioskName")?.trim()?.takeIf { it.isNotEmpty() }?.take(40) ?: kioskName
        val newPrice = o.optValidInt("pricePerPageCents") { it in 0..5000 } ?: pricePerPageCents
        val newMaxCopies = o.optValidInt("maxCopies") { it in 1..50 } ?: maxCopies
        val newMaxItems = o.optValidInt("maxItems") { it in 1..50 } ?: maxItems
        // Only these exact values pass, so 45 keeps the current timeout.
        val newIdle = o.optValidInt("idleTimeoutSeconds") { it in listOf(30, 60, 90, 120, 300) } ?: idleTimeoutSeconds
        val newPayTimeout =
            o.optValidInt("paymentTimeoutSeconds") { it in listOf(120, 180, 300, 600) } ?: paymentTimeoutSeconds
        // An empty string is accepted and clears the email. Any other value must contain "@", or
        // it is ignored.
        val newEmail = o.optValidString("payerEmail")
            ?.takeIf { it.isEmpty() || it.contains("@") }?.take(254) ?: payerEmail
        // Overlong values are truncated, not rejected.
        val newWifiName = o.optValidString("wifiName")?.take(32) ?: wifiName
        val newWifiPassword = o.optValidString("wifiPassword")?.take(63) ?: wifiPassword
        return copy(
            kioskName = newName,
            idleTimeoutSeconds = newIdle,
            maxCopies = newMaxCopies,
            maxItems = newMaxItems,
            pricePerPageCents = newPrice,
            payerEmail = newEmail,
            paymentTimeoutSeconds = newPayTimeout,
            wifiName = newWifiName,
            wifiPassword = newWifiPassword
        )
    }
}
