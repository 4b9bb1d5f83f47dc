package br.com.dormetor.quioco

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
    var gateOpen by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        if (viewModel.showAdmin) {
            AdminScreen(viewModel, onClose = {
                viewModel.showAdmin = false
                onExitAdminMode()
            })
            return@Surface
        }
        when (viewModel.step) {
            KioskStep.Welcome -> WelcomeScreen(viewModel, onHiddenTouch = {
                viewModel.migrateLegacyPin()
                gateOpen = true
            })
            else -> Text(viewModel.step.toString())
        }
        if (gateOpen) {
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
        Text(viewModel.settings.kioskName, fontSize = ks(56))
        Button(onClick = { viewModel.start() }) { Text("Começar", fontSize = ks(28)) }
        HouseAd()
    }
}
