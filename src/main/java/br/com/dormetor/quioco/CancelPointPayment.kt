/*
 * Cancels a card order, but records a card payment for the given cents if the cancel reports it
 * approved.
 */
package br.com.dormetor.quioco

private suspend fun cancelPointPayment(orderToken: String, order: String, model: KioskViewModel, cents: Int) {
    val service = PointService(orderToken)
    val status = service.cancel(order)
    if (status == PointService.Status.APPROVED) model.cardApproved(order, cents) else model.step = KioskStep.ChooseMethod
}
