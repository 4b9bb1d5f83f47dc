package br.com.dormetor.quioco

import java.io.IOException
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Creates, polls and cancels Pix payments through Mercado Pago's REST API, authenticated
 * with the given access token.
 */
class PixService(private val accessToken: String) {

    enum class Status {
        PENDING,
        APPROVED,
        AUTHORIZED,
        IN_PROCESS,
        IN_MEDIATION,
        REJECTED,
        CANCELLED,
        REFUNDED,
        CHARGED_BACK,
        UNKNOWN;       // any status Mercado Pago returns that isn't listed above

        /**
         * PENDING, IN_PROCESS and UNKNOWN are not final failures, so they stay pollable.
         */
        val isFinalFailure: Boolean
            get() = this == REJECTED || this == CANCELLED || this == REFUNDED || this == CHARGED_BACK
    }

    /** Creates a Pix payment of [amountCents] (BRL cents) that expires in 30 minutes and
     * returns its id and QR code. */
    suspend fun createCharge(amountCents: Int, description: String, payerEmail: String): PixCharge = withContext(Dispatchers.IO) {
        // The expiry uses the device clock and is sent with milliseconds and the local UTC offset,
        // so the API gets an absolute instant.
        val expiresAt = OffsetDateTime.now().plusMinutes(30)
        // BigDecimal keeps cents exact: 1250 becomes 12.50, with no floating-point rounding.
        val body = JSONObject()
            .put("transaction_amount", BigDecimal(amountCents).movePointLeft(2))
            .put("description", description)
            .put("payment_method_id", "pix")
            .put("payer", JSONObject().put("email", payerEmail))
            .put("date_of_expiration", expiresAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")))
        // A fresh key per call, so a repeated createCharge call makes a second payment rather than
        // being deduplicated.
        val json = send("v1/payments", "POST", body, idempotencyKey = UUID.randomUUID().toString())
        val id = json.optLong("id", -1L)
        val qrCode = json.optJSONObject("point_of_interaction")
            ?.optJSONObject("transaction_data")
            ?.optString("qr_code") ?: ""
        // The -1 default and the empty-string fallback both mark a reply missing the id or QR
        // code.
        if (id < 0 || qrCode.isEmpty()) throw PixException("O Mercado Pago enviou uma resposta inesperada. Tente de novo.")
        PixCharge(id, qrCode, amountCents)
    }

    suspend fun status(paymentId: Long): Status = withContext(Dispatchers.IO) {
        // A missing or unreadable status reads as "" and maps to UNKNOWN.
        when (send("v1/payments/$paymentId", "GET").optString("status")) {
            "pending" -> Status.PENDING
            "approved" -> Status.APPROVED
            "authorized" -> Status.AUTHORIZED
            "in_process" -> Status.IN_PROCESS
            "in_mediation" -> Status.IN_MEDIATION
            "rejected" -> Status.REJECTED
            "cancelled" -> Status.CANCELLED
            "refunded" -> Status.REFUNDED
            "charged_back" -> Status.CHARGED_BACK
            else -> Status.UNKNOWN
        }
    }

    /** Asks Mercado Pago to cancel the payment. */
    suspend fun cancel(paymentId: Long) {
        withContext(Dispatchers.IO) {
            send("v1/payments/$paymentId", "PUT", JSONObject().put("status", "cancelled"))
        }
    }

    /** The Mercado Pago account this token belongs to: its nickname, else its e-mail,
     * else "Mercado Pago". */
    suspend fun accountName(): String = withContext(Dispatchers.IO) {
        val json = send("users/me", "GET")
        json.optString("nickname").ifEmpty { json.optString("email") }.ifEmpty { "Mercado Pago" }
    }

    internal fun send(path: String, method: String, body: JSONObject? = null, idempotencyKey: String? = null): JSONObject {
        val connection = try {
            (URL(BASE_URL + path).openConnection() as HttpURLConnection)
        } catch (e: IOException) { throw PixException(NETWORK_ERROR) }
        try {
            // Android's HttpURLConnection sends PATCH; the JDK's (the tests' host) refuses it, and
            // then a POST names the method in X-HTTP-Method-Override.
            try { connection.requestMethod = method } catch (e: ProtocolException) {
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", method)
            }
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/json")
            if (idempotencyKey != null) connection.setRequestProperty("X-Idempotency-Key", idempotencyKey)
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null, and then the body is read as "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A non-JSON body becomes an empty object, so the optX defaults apply even on 2xx.
            val json = try { JSONObject(responseBody) } catch (_: Exception) { JSONObject() }
            if (code !in 200..299) {
                // 401/403 means the access token was rejected; any other non-2xx
                // gets the generic "payment refused" wording below.
                if (code == 401 || code == 403) throw PixException("O Mercado Pago recusou o token de acesso. Confira o token nas configurações.")
                throw PixException("O Mercado Pago recusou a cobrança: ${json.optString("message", "erro HTTP $code")}")
            }
            return json
        } catch (e: IOException) {
            throw PixException(NETWORK_ERROR)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        // The system property quioco.mercadopago.url points it elsewhere, such as a stand-in.
        val BASE_URL: String
            get() = System.getProperty("quioco.mercadopago.url") ?: "https://api.mercadopago.com/"
        const val NETWORK_ERROR = "Sem conexão com o Mercado Pago. Verifique a internet do tablet e tente de novo."
    }
}
