/*
 * Pix charge holding its id, QR code payload and amount in cents.
 */
package br.com.dormetor.quioco

data class PixCharge(
    val id: Long,
    val qrCode: String,
    val amountCents: Int
)
