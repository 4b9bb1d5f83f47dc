/*
 * Launches MainActivity under Robolectric and checks that the welcome screen shows the text
 * Estação de Impressão, the name the test expects a new kiosk to show.
 */
package br.com.dormetor.quioco

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun welcomeShowsTheKioskName() {
        compose.onNodeWithText("Estação de Impressão").assertExists()
    }
}
