package br.com.dormetor.quioco

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[KioskViewModel::class.java]

    private fun openGate() = compose.onNodeWithContentDescription("Logo").performTouchInput { longClick() }

    @Test
    fun gateCreatesThePinThenChecksIt() {
        openGate()
        compose.onNodeWithText("Novo PIN").performTextInput("135790")
        compose.onNodeWithText("Confirme o PIN").performTextInput("135790")
        compose.onNodeWithText("Criar PIN").performClick()
        assertTrue(vm.showAdmin)
        compose.onNodeWithText("Fechar").performClick()
        openGate()
        compose.onNodeWithText("PIN").performTextInput("000000")
        compose.onNodeWithText("Entrar").performClick()
        compose.onNodeWithText("PIN errado. Restam 4 tentativa(s).").assertExists()
        compose.onNodeWithText("PIN").performTextInput("135790")
        compose.onNodeWithText("Entrar").performClick()
        compose.onNodeWithText("Fechar").assertExists()
    }

    @Test
    fun savedNameAndPriceReachWelcomeAndTheStore() {
        compose.runOnUiThread { vm.showAdmin = true }
        compose.onNodeWithText("Nome do quiosque").performScrollTo().performTextReplacement("Copiadora Central")
        compose.onNodeWithText("Preço por página (R$)").performScrollTo().performTextReplacement("1,50")
        compose.onNodeWithText("Salvar configurações").performScrollTo().performClick()
        compose.onNodeWithText("Fechar").performScrollTo().performClick()
        compose.onNodeWithText("Copiadora Central").assertExists()
        assertEquals(150, vm.settings.pricePerPageCents)
        assertEquals(150, SettingsStore(compose.activity).load().pricePerPageCents)
        compose.runOnUiThread {
            vm.items += PrintItem(file = File(compose.activity.cacheDir, "f.png"), kind = ItemKind.IMAGE, name = "Foto 1", pageCount = 1, thumbnail = null)
            vm.goToReview()
        }
        compose.onNodeWithText(Money.format(150)).assertExists()
    }

    @Test
    fun wrongPinsLockAndTrivialPinsAreRefused() {
        val lock = AdminLock(compose.activity)
        lock.save("135790")
        repeat(4) { assertEquals(AdminLock.Result.Wrong(4 - it), lock.check("000000")) }
        assertEquals(AdminLock.Result.Locked(60), lock.check("000000"))
        // Durante o bloqueio nem o PIN certo abre.
        assertTrue(lock.check("135790") is AdminLock.Result.Locked)
        assertEquals("45 segundos", AdminLock.duration(45))
        assertEquals("2 minuto(s)", AdminLock.duration(61))
        for (pin in listOf("123456", "987654", "111111", "13579", "13579a")) assertNotNull(pin, AdminLock.problem(pin, pin))
        assertEquals("Os dois PINs não são iguais.", AdminLock.problem("135790", "135791"))
        assertNull(AdminLock.problem("121212", "121212"))
    }
}
