package br.com.dormetor.quioco

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/** Conferência: os itens em grade, as cópias e o total, e o pedido de impressão. */
@Composable
fun ReviewScreen(viewModel: KioskViewModel) {
    Column(
        Modifier.fillMaxSize().padding(kd(32)),
        verticalArrangement = Arrangement.spacedBy(kd(16)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Confira a sua impressão", fontSize = ks(40), fontWeight = FontWeight.Bold)
        LazyVerticalGrid(
            GridCells.Adaptive(kd(200)),
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(kd(16)),
            verticalArrangement = Arrangement.spacedBy(kd(16)),
        ) {
            items(
                count = viewModel.items.size,
                key = KeyByIndex({ (it as PrintItem).id }, viewModel.items),
                contentType = ContentTypeByIndex(NoContentType, viewModel.items),
            ) { ItemCard(viewModel, viewModel.items[it]) }
        }
        // Fora da grade, as cópias e o total ficam à vista mesmo com muitos itens.
        with(ReviewScreenContent(viewModel)) { Content() }
        if (viewModel.watermarked) {
            Text(
                "As impressões sairão com marca d'água: a demonstração deste quiosque terminou.",
                fontSize = ks(22),
                color = MaterialTheme.colorScheme.error,
            )
        }
        AdaptiveRow {
            OutlinedButton(onClick = { viewModel.reset() }) { Text("Cancelar", fontSize = ks(28)) }
            OutlinedButton(onClick = { viewModel.goToSelect() }, enabled = viewModel.remainingSlots > 0) {
                Text("Adicionar mais", fontSize = ks(28))
            }
            Button(onClick = { viewModel.checkout() }, enabled = viewModel.items.isNotEmpty()) {
                Text(if (viewModel.requiresPayment) "Pagar e imprimir" else "Imprimir", fontSize = ks(28))
            }
        }
    }
}

/** Um item da grade: miniatura, nome, páginas e o botão de remover. */
@Composable
private fun ItemCard(viewModel: KioskViewModel, item: PrintItem) {
    Card {
        Column(Modifier.padding(kd(12)), horizontalAlignment = Alignment.CenterHorizontally) {
            item.thumbnail?.let { Image(it, null, Modifier.fillMaxWidth().aspectRatio(1f)) }
            Text(item.name, fontSize = ks(22), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${item.pageCount} página${if (item.pageCount == 1) "" else "s"}", fontSize = ks(20))
            IconButton(onClick = { viewModel.remove(item) }) {
                Icon(Icons.Filled.Delete, contentDescription = "Remover ${item.name}")
            }
        }
    }
}
