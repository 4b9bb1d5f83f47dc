/*
 * Runs Pix and card-terminal payments from MainActivity's view model against MercadoPagoStub,
 * whose url is set in quioco.mercadopago.url during setUp. setUp saves the settings and token,
 * adds one 8x8 PNG and checks out, so each test starts at payment for one page at 100 cents. Tests
 * read charges, orders and terminals from the stub's maps and change their statuses to act as the
 * customer's side. runUntil idles the looper so IO results reach the view model, and tearDown
 * closes the server and restores the property.
 */
package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Pix and the card terminal against the Mercado Pago stand-in, from MainActivity's own view model. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val terminal = "PAX_A910__SMARTPOS1"
    private val mp = MercadoPagoStub("APP_USR-1234", "LOJA TESTE", terminal)
    /**
     * Read when the test instance is built, before setUp overrides the property, so tearDown can
     * put it back.
     */
    private val oldUrl = System.getProperty("quioco.mercadopago.url")
    private lateinit var vm: KioskViewModel

    @Before
    fun setUp() {
        System.setProperty("quioco.mercadopago.url", mp.url)
        vm = ViewModelProvider(compose.activity)[KioskViewModel::class.java]
        vm.updateSettings { it.copy(pricePerPageCents = 100, payerEmail = "loja@x.com") }
        // The same token the stub was built with;
        // testConnectionNamesTheAccountOrSaysTheTokenWasRefused shows that another one is refused.
        vm.saveToken("APP_USR-1234")
        val png = File(compose.activity.cacheDir, "foto.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.addImages(listOf(Uri.fromFile(png)))
        // addImages works off the main thread, so checkout waits until the item is in.
        runUntil { vm.items.size == 1 }
        vm.checkout()
    }

    @After
    fun tearDown() {
        mp.close()
        System.setProperty("quioco.mercadopago.url", oldUrl)
    }

    @Test
    fun pixChargeShowsItsQrAndIsCancelledThere() {
        compose.onNodeWithText("Pix").performClick()
        // 100 cents is one page at pricePerPageCents 100.
        val charge = waitingCharge()
        assertEquals(100, charge.amountCents)
        // The QR is drawn with the payment's qrCode as its content description.
        compose.onNodeWithContentDescription(mp.payments.getValue(charge.id).qrCode).assertExists()
        compose.onNodeWithText(Money.format(100)).assertExists()
        compose.onNodeWithText("Cancelar").performClick()
        runUntil { vm.step == KioskStep.ChooseMethod }
        // Cancelling on screen also cancels the charge on the server, not just the local state.
        assertEquals("cancelled", mp.payments.getValue(charge.id).status)
    }

    @Test
    fun pixExpiresIsCancelledThereAndARetryPaidPrints() {
        // The app's deadlines read System.currentTimeMillis, which runs on real time here, not on
        // the looper's clock: a one-second timeout lets the charge expire.
        vm.updateSettings { it.copy(paymentTimeoutSeconds = 1) }
        vm.payWithPix()
        val first = waitingCharge()
        runUntil { vm.paymentState == PaymentState.Expired }
        // Expiry cancels the charge on the server as well.
        assertEquals("cancelled", mp.payments.getValue(first.id).status)
        vm.retryPayment()
        val second = waitingCharge()
        // retryPayment creates a new charge rather than reusing the expired one.
        assertNotEquals(first.id, second.id)
        // The next poll sees approved, records Paid with the method, the payment id as text and
        // the amount, and moves on to printing.
        mp.payments.getValue(second.id).status = "approved"
        runUntil { vm.step != KioskStep.Payment }
        assertEquals(Paid("pix", second.id.toString(), 100), vm.paid)
        // Printing may already be over when the wait ends, so either step passes.
        assertTrue(vm.step == KioskStep.Printing || vm.step is KioskStep.Finished)
    }

    @Test
    fun cardTerminalGetsTheOrderAndACancelAfterItsPaymentPrints() {
        // showAdmin is state the UI reads, so it is set on the UI thread.
        compose.runOnUiThread { vm.showAdmin = true }
        compose.onNodeWithText("Buscar maquininhas").performScrollTo().performClick()
        // Waits for the terminal list; each row has a button whose text contains Usar.
        runUntil { compose.onAllNodesWithText("Usar", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Usar", substring = true).performScrollTo().performClick()
        runUntil { vm.pointTerminal == terminal }
        // Choosing a terminal sets its mode to PDV on the server, as the stub's terminals map
        // records.
        assertEquals("PDV", mp.terminals[terminal])
        compose.onNodeWithText("Fechar").performScrollTo().performClick()
        compose.onNodeWithText("Cartão").performClick()
        val order = mp.orders.getValue(cardOrder())
        // The order goes to the chosen terminal with the amount as a decimal string: 100 cents is
        // 1.00.
        assertEquals(terminal to "1.00", order.terminalId to order.amount)
        vm.cancelPayment()
        runUntil { vm.step == KioskStep.ChooseMethod }
        // Card orders end as canceled, where Pix payments end as cancelled.
        assertEquals("canceled", order.status)
        vm.retryPayment()
        val paid = cardOrder()
        // The customer paid on the terminal just before the cancel: the order is printed.
        mp.orders.getValue(paid).status = "processed"
        // The order was already processed, and the assertions below expect it to be paid and
        // printed, not cancelled.
        vm.cancelPayment()
        runUntil { vm.step != KioskStep.Payment }
        assertEquals(Paid("card", paid, 100), vm.paid)
        assertTrue(vm.step == KioskStep.Printing || vm.step is KioskStep.Finished)
    }

    @Test
    fun refusedPaymentsSaySoAndAFailedPaidPrintIsRetriedWithoutASecondCharge() {
        vm.payWithPix()
        // A rejected charge makes the state Failed and shows that no money was taken.
        mp.payments.getValue(waitingCharge().id).status = "rejected"
        runUntil { vm.paymentState is PaymentState.Failed }
        compose.onNodeWithText("O pagamento foi recusado ou cancelado. Nenhum valor foi cobrado.").assertExists()
        // useTerminal suspends, so it runs blocking to have a terminal set before the card
        // payment.
        runBlocking { vm.useTerminal(terminal) }
        vm.payWithCard()
        mp.orders.getValue(cardOrder()).status = "failed"
        runUntil { vm.paymentState is PaymentState.Failed }
        // Wrapped at 32 sp, its lines stand apart: the line height follows the font.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("O pagamento foi recusado ou cancelado na maquininha. Nenhum valor foi cobrado.")
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        with(layouts.single()) {
            assertTrue(lineCount > 1 && getLineBaseline(1) - getLineBaseline(0) >= with(compose.density) { 32.sp.toPx() })
        }

        // Paid, but the print service could not open: "Tentar de novo" prints without a new charge.
        val launcher = vm.printLauncher
        // With no print launcher the paid print cannot open, and the job still ends in Finished.
        vm.printLauncher = null
        vm.payWithPix()
        mp.payments.getValue(waitingCharge().id).status = "approved"
        runUntil { vm.step is KioskStep.Finished }
        vm.printLauncher = launcher
        // The charge count before the retry shows that Tentar de novo prints on the payment
        // already made.
        val charges = mp.payments.size
        compose.onNodeWithText("Tentar de novo").performClick()
        runUntil { vm.step == KioskStep.Finished(true, null) }
        assertEquals(charges, mp.payments.size)
    }

    @Test
    fun aCardOrderWhoseCancelFailsOnTheNetworkExpires() {
        vm.updateSettings { it.copy(paymentTimeoutSeconds = 1) }
        runBlocking { vm.useTerminal(terminal) }
        vm.payWithCard()
        cardOrder()
        // Closing the server after the order exists makes the cancel at timeout fail on the
        // network; the state must still reach Expired.
        mp.close()
        runUntil { vm.paymentState == PaymentState.Expired }
    }

    @Test
    fun testConnectionNamesTheAccountOrSaysTheTokenWasRefused() {
        // For its own token the stub answers with the account name LOJA TESTE.
        assertEquals("Conectado à conta LOJA TESTE.", runBlocking { vm.testConnection() })
        vm.saveToken("APP_USR-outro")
        assertEquals(
            "O Mercado Pago recusou o token de acesso. Confira o token nas configurações.",
            runBlocking { vm.testConnection() },
        )
    }

    private fun waitingCharge(): PixCharge {
        runUntil { vm.paymentState is PaymentState.Waiting }
        return (vm.paymentState as PaymentState.Waiting).charge
    }

    /**
     * Returns the order id of the card payment in progress, after waiting for CardWaiting.
     */
    private fun cardOrder(): String {
        runUntil { vm.paymentState is PaymentState.CardWaiting }
        return (vm.paymentState as PaymentState.CardWaiting).orderId
    }

    /** Moves the main looper's clock on a second at a time, giving the IO threads a moment, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // 2000 checks, each with one looper second and a 5 ms sleep, give at least ten seconds of
        // real time before failing.
        repeat(2000) {
            if (done()) return
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(5)
        }
        fail("timed out")
    }
}
