/*
 * Cancels a Pix charge, but first checks its status so a payment approved in the meantime is
 * recorded as paid.
 */
package br.com.dormetor.quioco

private suspend fun cancelPixPayment(currentToken: String, charge: PixCharge, model: KioskViewModel) {
    val pix = PixService(currentToken)
    val status = try {
        pix.status(charge.id)
    } catch (e: PixException) {
        // A failed status lookup counts as not approved, so cancellation still goes ahead.
        null
    }

    if (status == PixService.Status.APPROVED) {
        // Aprovado antes do cancelamento: trata como compra paga.
        model.paymentApproved(charge)
        return
    }

    try {
        pix.cancel(charge.id)
    } catch (e: PixException) {
    }
    model.step = KioskStep.ChooseMethod
}
