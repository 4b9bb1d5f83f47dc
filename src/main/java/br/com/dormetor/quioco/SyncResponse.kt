package br.com.dormetor.quioco

import org.json.JSONObject

/** Resposta do painel a um sync. */
data class SyncResponse(
    val ok: Boolean,
    val activationCode: String?,
    val dashboardUrl: String?,
    val error: String?,
    val config: JSONObject? = null,
    val configVersion: Int = 0
)
