package br.com.dormetor.quioco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Defaults to false, so code composed outside ProvideScreenSize gets the unscaled tablet sizes.
 */
val LocalCompact = compositionLocalOf { false }

/** Consulta o tamanho da tela na hora da composição. */
@Composable
fun ProvideScreenSize(content: @Composable () -> Unit) {
    val cfg = LocalConfiguration.current
    // Smallest width does not change with rotation, so a phone stays compact in landscape.
    val compact = cfg.smallestScreenWidthDp < 600
    CompositionLocalProvider(LocalCompact provides compact, content = content)
}

// Celular: tamanhos reduzidos em relação ao tablet.
// Tablet: inalterado.

/** Dimensão (dp) adaptativa. */
@Composable
fun kd(tablet: Int): Dp = if (LocalCompact.current) (tablet * 0.55f).dp else tablet.dp

/** Tamanho de fonte (sp) adaptativo. */
@Composable
fun ks(tablet: Int): TextUnit {
    if (!LocalCompact.current) return tablet.sp
    // Compact 120 gives 54sp and 40 gives 24sp, while 20 gives 12 and is raised to 16sp.
    val f = if (tablet >= 100) 0.45f else 0.6f  // fontes grandes encolhem mais; mínimo de 16sp
    return max(16f, tablet * f).sp
}

/** Linha horizontal que vira coluna em telefone. */
@Composable
fun AdaptiveRow(
    spacing: Dp = 20.dp,
    content: @Composable () -> Unit
) {
    if (LocalCompact.current) {
        // Stacked children use a fixed 12dp gap, and the spacing argument is ignored.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { content() }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically
        ) { content() }
    }
}
