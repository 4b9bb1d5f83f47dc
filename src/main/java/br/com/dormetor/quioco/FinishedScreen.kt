/*
 * Shows the end of a print job from a KioskStep.Finished: a title and message chosen by success,
 * the voucher balance if there is one, and the closing buttons. Concluir always calls reset. The
 * retry button appears only for a failure after a recorded payment, and it calls checkout again.
 */
package br.com.dormetor.quioco

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/** O resultado da impressão; depois de um pagamento, uma falha pode ser tentada de novo sem nova cobrança. */
@Composable
fun FinishedScreen(viewModel: KioskViewModel, step: KioskStep.Finished) {
    CenteredScreen {
        Text(
            if (step.success) "Pronto!" else "Não deu certo",
            fontSize = ks(56),
            fontWeight = FontWeight.Bold,
        )
        // A message carried by the step replaces the default text in both outcomes.
        Text(
            step.message ?: if (step.success) "Retire as suas impressões na impressora."
                else "A impressão não saiu. Peça ajuda a um atendente.",
            fontSize = ks(28),
            textAlign = TextAlign.Center,
        )
        // Shown only while the view model holds a voucher balance, formatted by Money.format.
        viewModel.voucherBalance?.let { Text("Saldo do voucher: ${Money.format(it)}", fontSize = ks(28)) }
        AdaptiveRow {
            // Requires both a failure and a non-null paid value.
            if (!step.success && viewModel.paid != null) {
                OutlinedButton(onClick = { viewModel.checkout() }) { Text("Tentar de novo", fontSize = ks(28)) }
            }
            Button(onClick = { viewModel.reset() }) { Text("Concluir", fontSize = ks(28)) }
        }
    }
}
