/*
 * Stands in for Mercado Pago's REST API, a billing service that answers unpaid: Pix payments
 * (v1/payments), Point orders (v1/orders), the account's Point terminals (terminals/v1) and
 * users/me, on 127.0.0.1 at a free port. Its state lives in memory and nothing is ever approved
 * here: a test sets a payment's or an order's status itself. Any token but the one it was started
 * with gets 401. The JDK's HttpURLConnection cannot send PATCH, so a POST with
 * X-HTTP-Method-Override counts as the method it names.
 */
package br.com.dormetor.quioco

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class MercadoPagoStub(private val token: String, private val nickname: String, vararg terminalIds: String) : AutoCloseable {

    /** A Pix payment: pending until cancelled here or set otherwise by a test. */
    class Payment(val id: Long, val amountCents: Int, val qrCode: String, @Volatile var status: String = "pending")

    /** A Point order: created until cancelled here or set otherwise by a test (processed, failed…). */
    class Order(val id: String, val terminalId: String, val amount: String, @Volatile var status: String = "created")

    val payments = ConcurrentHashMap<Long, Payment>()
    val orders = ConcurrentHashMap<String, Order>()

    /** Each terminal's operating mode: STANDALONE until the app asks for PDV. */
    val terminals = ConcurrentHashMap(terminalIds.associateWith { "STANDALONE" })

    private val ids = AtomicLong(1000)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base address, with its trailing slash, for quioco.mercadopago.url. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            try {
                val (code, json) = answer(ex)
                val bytes = json.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return 401 to error("invalid access token")
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val path = ex.requestURI.path
        val id = path.split('/').getOrElse(3) { "" }
        val payment = id.toLongOrNull()?.let { payments[it] }
        val order = orders[id]
        return when {
            method == "GET" && path == "/users/me" -> 200 to JSONObject().put("id", 1).put("nickname", nickname)
            method == "POST" && path == "/v1/payments" -> {
                val cents = BigDecimal(body.getString("transaction_amount")).movePointRight(2).toInt()
                val n = ids.incrementAndGet()
                val p = Payment(n, cents, "PIX-MERCADOPAGO-$n-$cents")
                payments[n] = p
                201 to json(p)
            }
            method == "GET" && path == "/v1/payments/$id" && payment != null -> 200 to json(payment)
            method == "PUT" && path == "/v1/payments/$id" && payment != null ->
                if (payment.status == "pending" && body.optString("status") == "cancelled") {
                    payment.status = "cancelled"
                    200 to json(payment)
                } else 400 to error("payment cannot be changed")
            method == "GET" && path == "/terminals/v1/list" -> {
                val list = JSONArray()
                terminals.forEach { (id, mode) -> list.put(JSONObject().put("id", id).put("operating_mode", mode)) }
                200 to JSONObject().put("data", JSONObject().put("terminals", list))
            }
            method == "PATCH" && path == "/terminals/v1/setup" -> {
                val list = body.getJSONArray("terminals")
                for (i in 0 until list.length()) {
                    val t = list.getJSONObject(i)
                    terminals.replace(t.getString("id"), t.getString("operating_mode")) ?: return 400 to error("terminal not found")
                }
                200 to JSONObject().put("terminals", list)
            }
            method == "POST" && path == "/v1/orders" -> {
                val terminal = body.getJSONObject("config").getJSONObject("point").getString("terminal_id")
                if (terminals[terminal] != "PDV") return 400 to error("terminal is not in PDV mode")
                val amount = body.getJSONObject("transactions").getJSONArray("payments").getJSONObject(0).getString("amount")
                val o = Order("ORD${ids.incrementAndGet()}", terminal, amount)
                orders[o.id] = o
                201 to json(o)
            }
            method == "GET" && path == "/v1/orders/$id" && order != null -> 200 to json(order)
            method == "POST" && path == "/v1/orders/$id/cancel" && order != null ->
                if (order.status == "created") {
                    order.status = "canceled"
                    200 to json(order)
                } else 409 to error("order cannot be canceled in status ${order.status}")
            else -> 404 to error("not found")
        }
    }

    private fun json(p: Payment) = JSONObject().put("id", p.id).put("status", p.status)
        .put("transaction_amount", BigDecimal(p.amountCents).movePointLeft(2))
        .put("point_of_interaction", JSONObject().put("transaction_data", JSONObject().put("qr_code", p.qrCode)))

    private fun json(o: Order) = JSONObject().put("id", o.id).put("type", "point").put("status", o.status)
        .put("config", JSONObject().put("point", JSONObject().put("terminal_id", o.terminalId)))
        .put("transactions", JSONObject().put("payments", JSONArray().put(JSONObject().put("amount", o.amount))))

    private fun error(message: String) = JSONObject().put("message", message)
}
