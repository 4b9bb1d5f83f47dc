package br.com.dormetor.quioco

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ponte de comunicação com o dashboard web.
 *
 * - O app se anuncia via POST /api/kiosk/sync (heartbeat, estado de licença,
 *   fila de jobs pendentes).
 * - A resposta pode trazer um código de ativação.
 *
 * Os jobs registrados ficam numa fila persistida e são drenados no sync.
 */
class CloudSync(context: Context) {

    internal val prefs = context.getSharedPreferences("kiosk_sync", Context.MODE_PRIVATE)

    internal val secret: String
        get() {
            val current = prefs.getString("secret", null)
            // A missing or shorter-than-16 secret is replaced. 24 random bytes encode to 32
            // unpadded URL-safe characters.
            if (current != null && current.length >= 16) return current
            val bytes = ByteArray(24).also { java.security.SecureRandom().nextBytes(it) }
            val s = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            prefs.edit().putString("secret", s).apply()
            return s
        }

    /** 6 caracteres derivados do secret. */
    val pairingCode: String
        get() {
            fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            // The code depends only on the stored secret, so it changes whenever the secret is
            // regenerated.
            val hex = sha256(secret.toByteArray()).joinToString("") { "%02x".format(it) }
            val code = sha256("pair:$hex".toByteArray())
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var value = 0L
            for (i in 0 until 5) value = (value shl 8) or (code[i].toLong() and 0xFF)
            // Five hash bytes give 40 bits, read as eight 5-bit base32 digits from the top. Only
            // the first six are shown, so all-zero leading bytes give "AAA-AAA".
            val chars = (7 downTo 0).map { alphabet[((value shr (it * 5)) and 31).toInt()] }
            val joined = chars.take(6).joinToString("")
            return joined.take(3) + "-" + joined.takeLast(3)
        }

    internal var queue: List<PrintJobRecord>
        get() {
            val raw = prefs.getString("queue", null) ?: return emptyList()
            // Corrupt stored JSON reads as an empty queue, and the next write replaces it.
            return runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { PrintJobRecord.fromJson(arr.getJSONObject(it)) }
            }.getOrDefault(emptyList())
        }
        set(value) {
            val arr = JSONArray()
            // Limita o histórico guardado a 2000 registros.
            value.takeLast(2000).forEach { arr.put(it.toJson()) }
            prefs.edit().putString("queue", arr.toString()).apply()
        }

    val lastSync: Long?
        get() = prefs.getLong("lastSync", 0L).takeIf { it > 0 }

    val dashboardUrl: String
        get() = prefs.getString("dashboardUrl", null) ?: SERVER_URL

    val appliedConfigVersion: Int
        get() = prefs.getInt("configVersion", 0)

    fun setAppliedConfigVersion(value: Int) {
        prefs.edit().putInt("configVersion", value).apply()
    }

    @Synchronized
    fun record(job: PrintJobRecord) {
        queue = (queue + job)
    }

    private val mutex = Mutex()

    /**
     * Envia heartbeat + drena a fila. Em sucesso remove da fila os jobs que o
     * servidor aceitou. Retorna null em erro de rede ou resposta que não é JSON
     * (o job fica na fila para a próxima tentativa). Chamadas concorrentes são
     * serializadas.
     */
    suspend fun sync(
        storeCode: String,
        license: LicenseState,
        appVersion: String,
        config: JSONObject
    ): SyncResponse? = mutex.withLock {
        withContext(Dispatchers.IO) {
            // At most 200 jobs per call, oldest first. The rest wait for later syncs.
            val jobs = queue.take(200)
            val (stateStr, remaining) = when (val s = license) {
                is LicenseState.Active -> "active" to null
                is LicenseState.Expired -> "expired" to null
                // DemoOver has no count of its own, so it reports zero remaining.
                LicenseState.DemoOver -> "demoOver" to 0
                is LicenseState.Demo -> "demo" to s.remaining
            }
            val payload = JSONObject()
                .put("storeCode", storeCode)
                .put("secret", secret)
                .put("platform", "Android")
                .put("appVersion", appVersion)
                .put("licenseState", stateStr)
                .put("demoRemaining", remaining ?: JSONObject.NULL)
                .put("config", config)
                .put("configVersion", appliedConfigVersion)
                .put("jobs", JSONArray().also { arr -> jobs.forEach { arr.put(it.toJson()) } })

            try {
                val conn = (URL("$SERVER_URL/api/kiosk/sync").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use { it.write(payload.toString().toByteArray()) }
                val code = conn.responseCode
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()

                // An empty or non-JSON body, whatever the status, is treated like a network
                // failure and the queue stays unchanged.
                val json = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext null
                // Any status other than 200, including other 2xx codes, is reported as failure and
                // the queue is not touched.
                if (code != 200) {
                    return@withContext SyncResponse(false, null, null, json.optString("error", "Erro $code"))
                }

                // Remove da fila apenas os jobs que o servidor confirmou receber.
                val sentIds = jobs.map { it.id }.toSet()
                // Holds the same lock as record() and re-reads the queue here, so jobs recorded
                // during the request survive. Only ids from this batch are removed.
                synchronized(this@CloudSync) { queue = queue.filterNot { it.id in sentIds } }

                // Guards against a literal "null" string coming back from optString when the
                // server sends JSON null.
                val dashboard = json.optString("dashboardUrl").takeIf { it.isNotBlank() && it != "null" }
                prefs.edit().apply {
                    putLong("lastSync", System.currentTimeMillis())
                    if (dashboard != null) putString("dashboardUrl", dashboard)
                }.apply()

                SyncResponse(
                    true,
                    if (json.isNull("activationCode")) null
                        else json.optString("activationCode"),
                    dashboard,
                    null,
                    json.optJSONObject("config"),
                    json.optInt("configVersion", 0)
                )
            } catch (e: Exception) {
                null   // offline ou erro de rede.
            }
        }
    }

    /**
     * Envia uma operação de cupom ao servidor. amountCents é o valor da compra
     * (centavos). Retorna o JSON da resposta, ou null em erro de rede ou se a
     * resposta não for JSON.
     */
    suspend fun voucher(storeCode: String, action: String, code: String?,
                        amountCents: Int, ref: String): JSONObject? = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("storeCode", storeCode).put("secret", secret)
            .put("action", action).put("code", code ?: JSONObject.NULL)
            .put("amountCents", amountCents).put("ref", ref)
        try {
            val conn = (URL("$SERVER_URL/api/kiosk/voucher").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000; readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            // JSON from error statuses is also returned, so callers must read the body to tell
            // success from failure.
            runCatching { JSONObject(body) }.getOrNull()
        } catch (e: Exception) { null }
    }

    companion object {
        // URL do servidor; a propriedade de sistema quioco.dashboard.url a troca (p.ex. um substituto).
        val SERVER_URL: String
            get() = System.getProperty("quioco.dashboard.url") ?: "https://dashboard.example"

        fun isoNow(): String =
            java.time.Instant.now().toString()   // ISO-8601 UTC
    }
}
