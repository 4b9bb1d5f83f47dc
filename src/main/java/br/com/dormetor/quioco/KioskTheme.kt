package br.com.dormetor.quioco

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.em

/** Tema do quiosque: Material 3, com os tamanhos ajustados ao tamanho da tela. */
@Composable
fun KioskTheme(content: @Composable () -> Unit) {
    // Alturas de linha em em: num Text com fontSize próprio, a altura da linha acompanha a fonte.
    // Todos os estilos, pois o rótulo do campo de texto passa de um estilo a outro.
    val typography = Typography().run {
        Typography(
            displayLarge.relative(), displayMedium.relative(), displaySmall.relative(),
            headlineLarge.relative(), headlineMedium.relative(), headlineSmall.relative(),
            titleLarge.relative(), titleMedium.relative(), titleSmall.relative(),
            bodyLarge.relative(), bodyMedium.relative(), bodySmall.relative(),
            labelLarge.relative(), labelMedium.relative(), labelSmall.relative(),
        )
    }
    MaterialTheme(typography = typography) { ProvideScreenSize(content) }
}

/** A altura de linha do estilo em em, na mesma proporção do tamanho da fonte. */
private fun TextStyle.relative() = copy(lineHeight = (lineHeight.value / fontSize.value).em)
