/*
 * Drives MainActivity's KioskViewModel against DashboardStub, a local HTTP server whose rule
 * starts before the activity, so the first sync already reaches it. The three tests cover the
 * kiosk sync with its job records and remote config, paying and refunding with a voucher, and the
 * 4G/5G phone relay. Every wait goes through until, which idles the Robolectric main looper so
 * results posted back from IO threads land before the condition is checked. Assertions compare the
 * stub's public maps with the view model's fields and the Compose nodes, and tests change the
 * server's answers only by writing into those maps.
 */
package br.com.dormetor.quioco

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit.MILLISECONDS
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    // The dashboard runs before the activity starts: the view model syncs in init.
    @get:Rule(order = 0)
    val dash = DashboardStub()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy so the view model is fetched only after the compose rule has launched the activity; the
     * provider returns the instance the screen uses, so the test and the UI share its state.
     */
    private val vm by lazy { ViewModelProvider(compose.activity)[KioskViewModel::class.java] }

    // Runs what IO work posted back to the main looper, its clock moved on by ms, while waiting.
    private fun until(ms: Long = 0, condition: () -> Boolean) =
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(ms, MILLISECONDS); condition() }

    @Test
    fun syncRecordsTheKioskTakesItsJobsAndAppliesAConfigOnce() {
        // Read from the view model, so the test follows whatever code the kiosk holds; the stub
        // keys secrets, kiosks and configs by this code.
        val store = vm.storeCode
        // The sync made in init records the kiosk on the server, and lastSync becomes non-null
        // once its reply is applied.
        until { dash.kiosks[store] != null && vm.lastSync != null }
        // The stub keeps the sync body without secret and jobs, so licenseState is the kiosk's own
        // report, demo for a fresh store.
        assertEquals("demo", dash.kiosks.getValue(store).getString("licenseState"))
        // Two prints queue two job records; no syncNow is called before the wait, which needs both
        // in the stub's jobs, stored once each by id, and the local queue emptied.
        vm.recordPrint(true, true)
        vm.recordPrint(false, true)
        until { dash.jobs.size == 2 && vm.cloud.queue.isEmpty() }

        // Version 2 is above the configVersion the kiosk reports, so the next sync reply carries
        // config and configVersion; a version not above it would be left out.
        dash.configs[store] = 2 to JSONObject().put("kioskName", "Loja Centro")
        vm.syncNow()
        // Applied, then confirmed by the follow-up sync.
        until { dash.kiosks.getValue(store).getInt("configVersion") == 2 }
        assertEquals("Loja Centro", vm.settings.kioskName)
        compose.onNodeWithText("Loja Centro").assertExists()
        // A local rename goes up as the kiosk's config in the next sync body, which the stub
        // stores whole, so the new name shows under config.
        vm.updateSettings { it.copy(kioskName = "Outro nome") }
        vm.syncNow()
        until { dash.kiosks.getValue(store).getJSONObject("config").getString("kioskName") == "Outro nome" }

        // Another secret under this store code is refused; the name was not set back.
        dash.secrets[store] = "outro"
        vm.syncNow()
        until { vm.syncError != null }
        assertEquals("Este código de loja já está ligado a outro quiosque.", vm.syncError)
        assertEquals("Outro nome", vm.settings.kioskName)
    }

    @Test
    fun voucherPaysAndIsRefundedWhenNotPrinted() {
        // Balance of 1000 cents; at 150 per page the 2-page item costs 300, leaving 700.
        dash.vouchers["ABCDE-123"] = 1_000
        vm.updateSettings { it.copy(pricePerPageCents = 150) }
        vm.items += PrintItem(file = File(compose.activity.cacheDir, "f.png"), kind = ItemKind.IMAGE, name = "Foto 1", pageCount = 2, thumbnail = null)
        vm.checkout()
        vm.openVoucher()
        // An unknown code gets the stub's 404 message, shown as voucherError.
        vm.redeemVoucher("ZZZZZ999")
        until { vm.voucherError != null }
        assertEquals("Voucher não encontrado. Confira o código.", vm.voucherError)

        // Typed as printed, with its dash.
        compose.onNodeWithText("Código do voucher").performTextInput("ABCDE-123")
        // until(1_000) moves the looper clock a second per check, so delayed steps after the
        // redeem can run until printing finishes.
        compose.onNodeWithText("Usar").performClick()
        until(1_000) { vm.step is KioskStep.Finished }
        assertEquals(KioskStep.Finished(true, null), vm.step)
        assertEquals(700, dash.vouchers["ABCDE-123"])
        // The balance shown is the balanceCents the stub returned after the redeem.
        compose.onNodeWithText("Saldo do voucher: ${Money.format(700)}").assertExists()
        vm.reset()

        // No print opens: paid but not printed, so reset gives it back.
        vm.items += PrintItem(file = File(compose.activity.cacheDir, "f.png"), kind = ItemKind.IMAGE, name = "Foto 1", pageCount = 2, thumbnail = null)
        vm.checkout()
        // With no print launcher the paid print cannot open.
        vm.printLauncher = null
        // The stub matches codes exactly, so this finds the voucher only because the kiosk sends
        // it as ABCDE-123.
        vm.redeemVoucher("ABCDE123")
        until { vm.paid != null }
        // 700 minus another 300 leaves 400.
        assertEquals(400, dash.vouchers["ABCDE-123"])
        vm.reset()
        // The refund carries the redeem's ref; the stub adds its 300 back to the code, giving 700.
        until { dash.vouchers["ABCDE-123"] == 700 }
    }

    @Test
    fun phoneUploadOpensTheRelayAndTakesItsFiles() {
        System.setProperty("quioco.dashboard.url", "http://127.0.0.1:1")
        vm.openPhoneUpload()
        until { (vm.relayUpload as? PhoneUploadState.Unavailable)?.message?.startsWith("Sem internet") == true }

        System.setProperty("quioco.dashboard.url", dash.url)
        vm.start()
        // Tapping the button opens a channel; the stub returns its /r/ url, which the Ready state
        // carries and the QR shows as its content description.
        compose.onNodeWithText("Do celular").performClick()
        until { vm.relayUpload is PhoneUploadState.Ready }
        val url = (vm.relayUpload as PhoneUploadState.Ready).url
        compose.onNodeWithContentDescription(url).assertExists()
        // The stub keys channels by id, which is the last path segment of the url.
        val channel = dash.channels.getValue(url.substringAfterLast('/'))
        // The phone sends a photo at the relay page.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The relay page stores a POST with a name query under a numbered path in the channel.
        val conn = URL("$url?name=foto.png").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "image/png")
        conn.outputStream.use { it.write(png) }
        assertEquals(200, conn.responseCode)
        // The view model polls the relay every 2 s.
        until(2_000) { vm.items.size == 1 && channel.files.isEmpty() }
        assertEquals(1, vm.phoneReceivedCount)

        // With every channel gone the stub answers 410 to the next poll, which the kiosk shows as
        // an expired link.
        dash.channels.clear()
        until(2_000) { vm.relayUpload is PhoneUploadState.Unavailable }
        compose.onNodeWithText("O link do 4G/5G expirou. Feche e toque em Do celular de novo.").assertExists()
    }
}
