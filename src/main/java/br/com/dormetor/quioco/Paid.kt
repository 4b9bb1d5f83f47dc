package br.com.dormetor.quioco

/** Pagamento concluído. */
data class Paid(
    val method: String,
    val id: String,
    val amountCents: Int
)
