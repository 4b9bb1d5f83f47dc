package br.com.dormetor.quioco

import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pedidos na maquininha Point do Mercado Pago (API de orders do tipo point e de terminals), no
 * endereço e com o token e o código de requisição do PixService.
 */
class PointService(accessToken: String) {

    private val api = PixService(accessToken)

    /** PENDING: created, at_terminal e action_required; APPROVED: processed; FAILED: os demais finais. */
    enum class Status { PENDING, APPROVED, FAILED }

    data class Terminal(val id: String, val name: String)

    /** Envia à maquininha um pedido de [amountCents] (centavos) que expira em [timeoutSeconds]; devolve o id do pedido. */
    suspend fun createOrder(terminalId: String, amountCents: Int, timeoutSeconds: Int, description: String): String =
        withContext(Dispatchers.IO) {
            val key = UUID.randomUUID().toString()
            val payment = JSONObject().put("amount", BigDecimal(amountCents).movePointLeft(2).toPlainString())
            val body = JSONObject()
                .put("type", "point")
                .put("external_reference", key)
                .put("expiration_time", "PT${timeoutSeconds}S")
                .put("description", description)
                .put("transactions", JSONObject().put("payments", JSONArray().put(payment)))
                .put("config", JSONObject().put("point", JSONObject().put("terminal_id", terminalId)))
            api.send("v1/orders", "POST", body, idempotencyKey = key).optString("id")
                .ifEmpty { throw PixException("O Mercado Pago enviou uma resposta inesperada. Tente de novo.") }
        }

    suspend fun status(orderId: String): Status = withContext(Dispatchers.IO) {
        statusOf(api.send("v1/orders/$orderId", "GET"))
    }

    /** Cancela o pedido. Um pedido que a maquininha já pegou não se cancela: vale o status dele. */
    suspend fun cancel(orderId: String): Status = withContext(Dispatchers.IO) {
        try {
            statusOf(api.send("v1/orders/$orderId/cancel", "POST", idempotencyKey = UUID.randomUUID().toString()))
        } catch (e: PixException) {
            statusOf(api.send("v1/orders/$orderId", "GET"))
        }
    }

    /** As maquininhas da conta; o nome mostrado é o id (modelo e número de série) sem os sublinhados. */
    suspend fun terminals(): List<Terminal> = withContext(Dispatchers.IO) {
        val list = api.send("terminals/v1/list?limit=50", "GET").optJSONObject("data")?.optJSONArray("terminals") ?: JSONArray()
        (0 until list.length()).map { i ->
            val id = list.getJSONObject(i).getString("id")
            Terminal(id, id.replace("__", " ").replace('_', ' '))
        }
    }

    /** Põe a maquininha no modo PDV, em que ela recebe os pedidos criados aqui. */
    suspend fun setPdvMode(terminalId: String) {
        withContext(Dispatchers.IO) {
            val terminal = JSONObject().put("id", terminalId).put("operating_mode", "PDV")
            api.send("terminals/v1/setup", "PATCH", JSONObject().put("terminals", JSONArray().put(terminal)))
        }
    }

    private fun statusOf(json: JSONObject): Status = when (json.optString("status")) {
        "processed" -> Status.APPROVED
        "failed", "canceled", "expired", "refunded" -> Status.FAILED
        else -> Status.PENDING
    }
}
