/*
 * Picks what the kiosk shows. While showAdmin is set, only the technician screen is drawn.
 * Otherwise a column shows an optional notice, a loading bar and the screen for the current
 * KioskStep. A long press on the Welcome logo opens the PIN dialog, which is drawn on top of the
 * customer flow. Passing the gate sets showAdmin and calls onEnterAdminMode, and closing the admin
 * screen clears it and calls onExitAdminMode. CenteredScreen and BusyScreen are the shared layouts
 * that the customer screens build on.
 */
package br.com.dormetor.quioco

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource

/** As telas do quiosque; a área técnica abre por um toque longo no logo da tela inicial. */
@Composable
fun KioskApp(viewModel: KioskViewModel, onEnterAdminMode: () -> Unit, onExitAdminMode: () -> Unit) {
    // The gate flag is local UI state, not view model state, so it is lost if KioskApp leaves the
    // composition.
    var gateOpen by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        // return@Surface skips the customer flow and the gate while the admin screen is open.
        if (viewModel.showAdmin) {
            AdminScreen(viewModel, onClose = {
                viewModel.showAdmin = false
                onExitAdminMode()
            })
            return@Surface
        }
        Column(Modifier.fillMaxSize()) {
            // Dismissing the notice clears it in the view model, which removes the bar.
            viewModel.notice?.let { NoticeBar(it, onDismiss = { viewModel.notice = null }) }
            if (viewModel.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Takes the height left under the notice and the progress bar.
            Box(Modifier.weight(1f)) {
                // The when covers every KioskStep, and Finished passes its own step data to
                // FinishedScreen.
                when (val step = viewModel.step) {
                    // The legacy PIN is migrated before the gate opens. AdminGate reads lock.isSet
                    // on its first composition to choose between creating and checking a PIN.
                    KioskStep.Welcome -> WelcomeScreen(viewModel, onHiddenTouch = {
                        viewModel.migrateLegacyPin()
                        gateOpen = true
                    })
                    KioskStep.Select -> SelectScreen(viewModel)
                    KioskStep.Review -> ReviewScreen(viewModel)
                    KioskStep.ChooseMethod -> ChooseMethodScreen(viewModel)
                    KioskStep.Payment -> PaymentScreen(viewModel)
                    KioskStep.Voucher -> VoucherScreen(viewModel)
                    KioskStep.Printing -> BusyScreen("Imprimindo…")
                    is KioskStep.Finished -> FinishedScreen(viewModel, step)
                }
            }
        }
        // Drawn after the column, so the dialog sits above the customer flow.
        if (gateOpen) {
            // On success, the gate is closed before showAdmin is set and onEnterAdminMode runs.
            AdminGate(
                viewModel,
                onOpen = {
                    gateOpen = false
                    viewModel.showAdmin = true
                    onEnterAdminMode()
                },
                onDismiss = { gateOpen = false },
            )
        }
    }
}

@Composable
private fun WelcomeScreen(viewModel: KioskViewModel, onHiddenTouch: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painterResource(R.drawable.brand_logo),
            contentDescription = "Logo",
            modifier = Modifier
                .size(kd(160))
                .pointerInput(Unit) { detectTapGestures(onLongPress = { onHiddenTouch() }) },
        )
        // The title comes from the stored kiosk name, so saved settings show up here.
        Text(viewModel.settings.kioskName, fontSize = ks(56))
        Button(onClick = { viewModel.start() }) { Text("Começar", fontSize = ks(28)) }
        HouseAd()
    }
}

/** O aviso do view model no alto da tela, com o botão que o dispensa. */
@Composable
private fun NoticeBar(text: String, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(kd(16)), verticalAlignment = Alignment.CenterVertically) {
            Text(text, fontSize = ks(22), modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("OK", fontSize = ks(22)) }
        }
    }
}

/** Coluna centralizada em que as telas do cliente se apoiam. */
@Composable
fun CenteredScreen(content: @Composable ColumnScope.() -> Unit) {
    // The padding is applied before the scroll, so it stays around the scrolling area. spacedBy
    // with CenterVertically spaces the children and centres them when they are shorter than the
    // screen.
    Column(
        Modifier.fillMaxSize().padding(kd(32)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(kd(20), Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** Espera com uma frase: impressão em andamento, pagamento sendo preparado. */
@Composable
fun BusyScreen(text: String) {
    // An indeterminate spinner over one line of text, used while printing or while a payment is
    // being prepared.
    CenteredScreen {
        CircularProgressIndicator(Modifier.size(kd(72)))
        Text(text, fontSize = ks(32))
    }
}
