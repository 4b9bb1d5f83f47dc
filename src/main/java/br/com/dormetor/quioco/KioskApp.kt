package br.com.dormetor.quioco

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/** As telas do quiosque (a completar nos issues das telas). */
@Composable
fun KioskApp(viewModel: KioskViewModel, onEnterAdminMode: () -> Unit, onExitAdminMode: () -> Unit) {
    Column {
        Image(painterResource(R.drawable.brand_logo), null)
        Text(viewModel.settings.kioskName, fontSize = ks(60))
        Button(onClick = {}) { Text("Começar") }
    }
}
