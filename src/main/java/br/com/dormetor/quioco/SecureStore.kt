package br.com.dormetor.quioco

import android.content.Context

/** Access Token do Mercado Pago, guardado nas preferências privadas do app. */
object SecureStore {
    private fun prefs(context: Context) = context.getSharedPreferences("kiosk_secure", Context.MODE_PRIVATE)

    fun getToken(context: Context): String? = prefs(context).getString("token", null)

    /** Null apaga o token. */
    fun setToken(context: Context, token: String?) {
        prefs(context).edit().apply {
            if (token == null) remove("token") else putString("token", token)
        }.apply()
    }
}
