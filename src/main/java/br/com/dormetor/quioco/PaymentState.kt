/*
 * Closed set of payment-flow states: preparing, waiting on a Pix charge or card order, expired, or
 * failed with a message.
 */
package br.com.dormetor.quioco

sealed interface PaymentState {
    data object Preparing : PaymentState
    data class Waiting(val charge: PixCharge) : PaymentState
    /** Pagamento em cartão aguardando conclusão. */
    data class CardWaiting(val orderId: String, val amountCents: Int) : PaymentState
    data object Expired : PaymentState
    data class Failed(val message: String) : PaymentState
}
