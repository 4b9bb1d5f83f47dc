package br.com.dormetor.quioco

import androidx.compose.runtime.Composable

/** O PIN da área técnica (a completar no issue da área técnica). */
@Composable
fun AdminGate(viewModel: KioskViewModel, onOpen: () -> Unit, onDismiss: () -> Unit) {
}

/** A área técnica (a completar no issue da área técnica). */
@Composable
fun AdminScreen(viewModel: KioskViewModel, onClose: () -> Unit) {
}
