/*
 * Draws the payment part of the customer flow. ChooseMethodScreen offers Pix and card only when
 * each is configured, and a voucher always. PaymentScreen follows viewModel.paymentState through
 * preparing, waiting for Pix or card, and the end states, all built on CenteredScreen.
 * VoucherScreen gathers a code and hands a cleaned copy to redeemVoucher, showing the busy and
 * error state the view model keeps. Countdown, used by both waiting screens, ticks once a second
 * toward viewModel.paymentDeadline.
 */
package br.com.dormetor.quioco

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay

/** As formas de pagamento configuradas na loja. */
@Composable
fun ChooseMethodScreen(viewModel: KioskViewModel) {
    CenteredScreen {
        Text("Como você quer pagar?", fontSize = ks(40), fontWeight = FontWeight.Bold)
        Amount(viewModel.amountCents)
        AdaptiveRow {
            // Pix and card buttons depend on the store's configuration. The voucher button has no
            // such check.
            if (viewModel.isPixConfigured) {
                Button(onClick = { viewModel.payWithPix() }) { Text("Pix", fontSize = ks(28)) }
            }
            if (viewModel.isCardConfigured) {
                Button(onClick = { viewModel.payWithCard() }) { Text("Cartão", fontSize = ks(28)) }
            }
            Button(onClick = { viewModel.openVoucher() }) { Text("Voucher", fontSize = ks(28)) }
        }
        OutlinedButton(onClick = { viewModel.goToReview() }) { Text("Voltar", fontSize = ks(28)) }
    }
}

/** O pagamento em andamento, conforme paymentState. */
@Composable
fun PaymentScreen(viewModel: KioskViewModel) {
    // The when covers each PaymentState, and each case is a full screen.
    when (val state = viewModel.paymentState) {
        PaymentState.Preparing -> BusyScreen("Preparando o pagamento…")
        is PaymentState.Waiting -> CenteredScreen {
            Text("Pague com Pix: leia o QR Code no app do seu banco", fontSize = ks(32), textAlign = TextAlign.Center)
            // The QR code carries the text from the charge. The amount below comes from the charge
            // too, not from viewModel.amountCents.
            QrImage(state.charge.qrCode, Modifier.size(kd(320)))
            Amount(state.charge.amountCents)
            Countdown(viewModel.paymentDeadline)
            OutlinedButton(onClick = { viewModel.cancelPayment() }) { Text("Cancelar", fontSize = ks(28)) }
        }
        is PaymentState.CardWaiting -> CenteredScreen {
            Amount(state.amountCents)
            Text("Use a maquininha: aproxime, insira ou passe o cartão.", fontSize = ks(32), textAlign = TextAlign.Center)
            Countdown(viewModel.paymentDeadline)
            OutlinedButton(onClick = { viewModel.cancelPayment() }) { Text("Cancelar", fontSize = ks(28)) }
        }
        // Expired and Failed share one screen. The Failed message is used when present, and
        // otherwise the timeout text is shown.
        PaymentState.Expired, is PaymentState.Failed -> CenteredScreen {
            Text(
                (state as? PaymentState.Failed)?.message ?: "O tempo para pagar acabou. Nenhum valor foi cobrado.",
                fontSize = ks(32),
                textAlign = TextAlign.Center,
            )
            AdaptiveRow {
                OutlinedButton(onClick = { viewModel.backToMethods() }) { Text("Voltar", fontSize = ks(28)) }
                Button(onClick = { viewModel.retryPayment() }) { Text("Tentar de novo", fontSize = ks(28)) }
            }
        }
    }
}

/** O código do voucher e o seu resgate no painel. */
@Composable
fun VoucherScreen(viewModel: KioskViewModel) {
    // rememberSaveable keeps the typed code across configuration changes. Spaces around each edit
    // are trimmed as the user types.
    var code by rememberSaveable { mutableStateOf("") }
    CenteredScreen {
        Text("Pagar com voucher", fontSize = ks(40), fontWeight = FontWeight.Bold)
        Amount(viewModel.amountCents)
        OutlinedTextField(
            code,
            onValueChange = { code = it.trim() },
            label = { Text("Código do voucher") },
            singleLine = true,
            modifier = Modifier.widthIn(min = kd(360)),
        )
        // The spinner and the error both come from view model state set by redeemVoucher.
        if (viewModel.voucherBusy) CircularProgressIndicator()
        viewModel.voucherError?.let { Text(it, fontSize = ks(22), color = MaterialTheme.colorScheme.error) }
        AdaptiveRow {
            OutlinedButton(onClick = { viewModel.backToMethods() }) { Text("Voltar", fontSize = ks(28)) }
            // Only letters and digits are sent. Example: "AB-12 3" becomes "AB123". The button
            // stays off while a redeem is running or the field is empty.
            Button(onClick = { viewModel.redeemVoucher(code.filter(Char::isLetterOrDigit)) }, enabled = !viewModel.voucherBusy && code.isNotEmpty()) {
                Text("Usar", fontSize = ks(28))
            }
        }
    }
}

@Composable
private fun Amount(cents: Int) {
    // Money.format turns the cents into the displayed amount.
    Text(Money.format(cents), fontSize = ks(56), fontWeight = FontWeight.Bold)
}

/** Minutos e segundos até [deadline], atualizados a cada segundo. */
@Composable
private fun Countdown(deadline: Long?) {
    // Without a deadline, nothing is drawn.
    if (deadline == null) return
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on deadline, so a new deadline restarts the loop. The loop ends once the current time
    // reaches the deadline, which stops the updates.
    LaunchedEffect(deadline) {
        while (now < deadline) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // The time left is rounded down to whole seconds and never drops below zero. Example: 125400
    // ms left gives 125 s, shown as "2:05". After the deadline the display reads "0:00".
    val left = ((deadline - now) / 1000).coerceAtLeast(0)
    Text("Tempo restante: %d:%02d".format(left / 60, left % 60), fontSize = ks(28))
}
