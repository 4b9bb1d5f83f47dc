/*
 * Drives MainActivity under Robolectric through the Compose test rule, clicking screens by visible
 * text and content descriptions and checking what appears against KioskViewModel's state. Tests
 * set settings or state on the view model inside runOnUiThread, then act through the UI. Picture
 * loading and voucher calls finish later, so tests poll view model fields with waitUntil before
 * asserting on the screen.
 */
package br.com.dormetor.quioco

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CustomerFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so the activity-scoped view model is looked up only
     * after the rule has launched the activity; each access returns that activity's one instance.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[KioskViewModel::class.java]

    private fun photo(name: String): Uri {
        val file = File(compose.activity.cacheDir, name)
        // Writes a real 8x8 PNG into the cache folder, so the returned file Uri can be decoded as
        // an image.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun customerPicksTwoPhotosReviewsAndCancels() {
        // Worked numbers: after one photo is removed, one photo at 2 copies makes "2 páginas", and
        // 2 × 150 cents gives the 300 checked at the payment screen.
        compose.runOnUiThread { viewModel.updateSettings { it.copy(maxCopies = 2, pricePerPageCents = 150) } }
        compose.onNodeWithText("Começar").performClick()
        compose.onNodeWithText("Fotos").performClick()
        // Robolectric records the picker launch instead of showing it; its request code is used
        // below to send the result back.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val data = Intent().apply {
            clipData = ClipData.newRawUri("", photo("a.png")).apply { addItem(ClipData.Item(photo("b.png"))) }
        }
        compose.runOnUiThread {
            compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, data)
        }
        // Loading runs asynchronously, so the test waits up to 10 s for both items before moving
        // on.
        compose.waitUntil(10_000) { viewModel.items.size == 2 }
        compose.onNodeWithText("Continuar").performClick()
        // The remaining photo keeps its label "Foto 2" after "Foto 1" is removed.
        compose.onNodeWithContentDescription("Remover Foto 1").performClick()
        compose.onNodeWithContentDescription("Remover Foto 1").assertDoesNotExist()
        compose.onNodeWithContentDescription("Remover Foto 2").assertExists()
        // With maxCopies = 2, one click takes the single photo to the limit and disables "+".
        compose.onNodeWithContentDescription("+").performClick().assertIsNotEnabled()
        compose.onNodeWithText("2 páginas").assertExists()
        compose.onNodeWithText("Pagar e imprimir").performClick()
        compose.onNodeWithText(Money.format(300)).assertExists()
        compose.onNodeWithText("Voltar").performClick()
        compose.onNodeWithContentDescription("Remover Foto 2").performClick()
        compose.onNodeWithText("Pagar e imprimir").assertIsNotEnabled()
        compose.onNodeWithText("Cancelar").performClick()
        compose.onNodeWithText("Estação de Impressão").assertExists()
        assertEquals(0, viewModel.items.size)
    }

    @Test
    fun photoLimitAndLoadFailuresComeBackAsNotices() {
        compose.runOnUiThread { viewModel.updateSettings { it.copy(maxItems = 1) } }
        // The first Uri names a file that was never written, so its load fails and produces the
        // notice checked below.
        viewModel.addImages(listOf(Uri.fromFile(File(compose.activity.cacheDir, "nada.png")), photo("a.png")))
        compose.waitUntil(10_000) { viewModel.notice != null }
        compose.onNodeWithText("1 foto não pôde ser carregada.").assertExists()
        viewModel.addImages(listOf(photo("a.png"), photo("b.png")))
        compose.waitUntil(10_000) { viewModel.items.size == 1 && "limite" in viewModel.notice!! }
        compose.onNodeWithText("Você atingiu o limite de 1 itens por impressão. 1 foto(s) ficaram de fora.").assertExists()
    }

    /** The idle watcher reads System.currentTimeMillis: instrumented here, it follows the looper's clock. */
    @Test
    @Config(instrumentedPackages = ["br.com.dormetor.quioco"])
    fun anAbandonedSessionGoesBackToWelcome() {
        compose.onNodeWithText("Começar").performClick()
        // Five seconds short of the idle timeout the session is still on the photo screen; 15 more
        // seconds take it past the limit, back to the welcome screen.
        ShadowLooper.idleMainLooper(viewModel.settings.idleTimeoutSeconds - 5L, TimeUnit.SECONDS)
        compose.onNodeWithText("Fotos").assertExists()
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        compose.onNodeWithText("Começar").assertExists()
    }

    @Test
    fun noticeDismissesAndFinishedWithoutMessageSaysSoPlainly() {
        compose.runOnUiThread {
            viewModel.notice = "Aviso de teste"
            // Setting the step directly shows the finished screen with no message, which should
            // fall back to the plain help text and offer no retry.
            viewModel.step = KioskStep.Finished(false, null)
        }
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Aviso de teste").assertDoesNotExist()
        compose.onNodeWithText("A impressão não saiu. Peça ajuda a um atendente.").assertExists()
        compose.onNodeWithText("Tentar de novo").assertDoesNotExist()
        compose.onNodeWithText("Concluir").performClick()
        compose.onNodeWithText("Começar").assertExists()
    }

    @Test
    fun voucherNeedsACodeAndShowsTheDashboardError() {
        compose.runOnUiThread { viewModel.openVoucher() }
        compose.onNodeWithText("Usar").assertIsNotEnabled()
        // "Usar" stays disabled until a code is typed.
        compose.onNodeWithText("Código do voucher").performTextInput("ABCDE123")
        compose.onNodeWithText("Usar").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { viewModel.voucherError != null }
        compose.onNodeWithText("Sem conexão com o painel. Verifique a internet e tente de novo.").assertExists()
    }
}
