package br.com.dormetor.quioco

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/** Escolha dos arquivos: fotos e PDFs do tablet ou do celular. */
@Composable
fun SelectScreen(viewModel: KioskViewModel) {
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        viewModel.addImages(it)
    }
    val pdfs = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        viewModel.addPdfs(it)
    }
    CenteredScreen {
        Text("O que você quer imprimir?", fontSize = ks(40), fontWeight = FontWeight.Bold)
        AdaptiveRow {
            Button(onClick = { photos.launch("image/*") }) { Text("Fotos", fontSize = ks(28)) }
            Button(onClick = { pdfs.launch("application/pdf") }) { Text("PDF", fontSize = ks(28)) }
            Button(onClick = { viewModel.openPhoneUpload() }) { Text("Do celular", fontSize = ks(28)) }
        }
        if (viewModel.phoneUpload != null) PhoneUploadBox(viewModel)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(kd(12))) {
            viewModel.items.forEach { item ->
                item.thumbnail?.let { Image(it, item.name, Modifier.size(kd(96))) }
            }
        }
        Text(
            "${viewModel.items.size} escolhido(s) · cabem mais ${viewModel.remainingSlots}",
            fontSize = ks(24),
        )
        AdaptiveRow {
            OutlinedButton(onClick = { viewModel.reset() }) { Text("Cancelar", fontSize = ks(28)) }
            Button(onClick = { viewModel.goToReview() }, enabled = viewModel.items.isNotEmpty()) {
                Text("Continuar", fontSize = ks(28))
            }
        }
    }
}

/** A caixa do envio pelo celular: o QR da rede da loja e, ao lado, o do 4G/5G. */
@Composable
private fun PhoneUploadBox(viewModel: KioskViewModel) {
    val s = viewModel.settings
    Card {
        Column(
            Modifier.padding(kd(24)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(kd(12)),
        ) {
            AdaptiveRow(spacing = kd(32)) {
                UploadChannel("No Wi-Fi da loja", viewModel.phoneUpload) {
                    if (s.wifiName.isNotBlank()) Text("Rede: ${s.wifiName}", fontSize = ks(22))
                    if (s.wifiPassword.isNotBlank()) Text("Senha: ${s.wifiPassword}", fontSize = ks(22))
                }
                UploadChannel("Pelo 4G/5G", viewModel.relayUpload) {}
            }
            Text("Recebidos: ${viewModel.phoneReceivedCount}", fontSize = ks(24))
            OutlinedButton(onClick = { viewModel.closePhoneUpload() }) { Text("Fechar", fontSize = ks(24)) }
        }
    }
}

/** Um canal de envio: o QR do link, a espera ou o motivo de não estar disponível. */
@Composable
private fun UploadChannel(title: String, state: PhoneUploadState?, extra: @Composable () -> Unit) {
    if (state == null) return
    Column(
        Modifier.widthIn(max = kd(320)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(kd(8)),
    ) {
        Text(title, fontSize = ks(24), fontWeight = FontWeight.SemiBold)
        when (state) {
            PhoneUploadState.Starting -> CircularProgressIndicator()
            is PhoneUploadState.Ready -> {
                QrImage(state.url, Modifier.size(kd(220)))
                extra()
            }
            is PhoneUploadState.Unavailable -> Text(state.message, fontSize = ks(20), textAlign = TextAlign.Center)
        }
    }
}
