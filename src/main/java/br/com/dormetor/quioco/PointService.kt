package br.com.dormetor.quioco

/** Pedidos na maquininha Point do Mercado Pago (a completar no issue do Mercado Pago). */
class PointService(private val accessToken: String) {

    enum class Status { PENDING, APPROVED, FAILED }

    data class Terminal(val id: String, val name: String)

    suspend fun createOrder(terminalId: String, amountCents: Int, timeoutSeconds: Int, description: String): String =
        throw PixException("Indisponível.")

    suspend fun status(orderId: String): Status = Status.PENDING

    suspend fun cancel(orderId: String): Status = Status.FAILED

    suspend fun terminals(): List<Terminal> = emptyList()

    suspend fun setPdvMode(terminalId: String) {}
}
