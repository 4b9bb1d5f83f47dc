package br.com.dormetor.quioco

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Tema do quiosque: Material 3, com os tamanhos ajustados ao tamanho da tela. */
@Composable
fun KioskTheme(content: @Composable () -> Unit) {
    MaterialTheme { ProvideScreenSize(content) }
}
