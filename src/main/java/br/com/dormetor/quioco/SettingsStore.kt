package br.com.dormetor.quioco

import android.content.Context

/** Guarda as configurações do quiosque nas preferências do aparelho. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("kiosk_settings", Context.MODE_PRIVATE)

    /** Campos ainda não salvos ficam com o padrão de KioskSettings. */
    fun load(): KioskSettings {
        val d = KioskSettings()
        return KioskSettings(
            kioskName = prefs.getString("kioskName", null) ?: d.kioskName,
            adminPin = prefs.getString("adminPin", null) ?: d.adminPin,
            idleTimeoutSeconds = prefs.getInt("idleTimeoutSeconds", d.idleTimeoutSeconds),
            maxCopies = prefs.getInt("maxCopies", d.maxCopies),
            maxItems = prefs.getInt("maxItems", d.maxItems),
            pricePerPageCents = prefs.getInt("pricePerPageCents", d.pricePerPageCents),
            payerEmail = prefs.getString("payerEmail", null) ?: d.payerEmail,
            paymentTimeoutSeconds = prefs.getInt("paymentTimeoutSeconds", d.paymentTimeoutSeconds),
            wifiName = prefs.getString("wifiName", null) ?: d.wifiName,
            wifiPassword = prefs.getString("wifiPassword", null) ?: d.wifiPassword,
        )
    }

    fun save(settings: KioskSettings) {
        prefs.edit()
            .putString("kioskName", settings.kioskName)
            .putString("adminPin", settings.adminPin)
            .putInt("idleTimeoutSeconds", settings.idleTimeoutSeconds)
            .putInt("maxCopies", settings.maxCopies)
            .putInt("maxItems", settings.maxItems)
            .putInt("pricePerPageCents", settings.pricePerPageCents)
            .putString("payerEmail", settings.payerEmail)
            .putInt("paymentTimeoutSeconds", settings.paymentTimeoutSeconds)
            .putString("wifiName", settings.wifiName)
            .putString("wifiPassword", settings.wifiPassword)
            .apply()
    }
}
