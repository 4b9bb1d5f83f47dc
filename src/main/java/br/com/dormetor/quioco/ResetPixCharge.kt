/*
 * Cancels a Pix charge without checking its status first and ignores Pix errors.
 */
package br.com.dormetor.quioco

private suspend fun resetPixCharge(currentToken: String, charge: PixCharge) {
    try {
        PixService(currentToken).cancel(charge.id)
    } catch (e: PixException) {
    }
}
