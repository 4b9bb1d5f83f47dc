/*
 * Lists the kiosk's screens as a closed set. Only Finished carries data: a success flag and an
 * optional message.
 */
package br.com.dormetor.quioco

sealed interface KioskStep {
    data object Welcome : KioskStep
    data object Select : KioskStep
    data object Review : KioskStep
    data object ChooseMethod : KioskStep
    data object Payment : KioskStep
    data object Printing : KioskStep
    data object Voucher : KioskStep
    data class Finished(val success: Boolean, val message: String?) : KioskStep
}
