/*
 * Two composables for the free edition: HouseAd shows a promotional card with a QR code whose
 * phrase changes over time, and UpgradeCard shows fixed text about the paid version. HouseAd draws
 * nothing unless Edition.FREE is true. It keeps the current phrase index in remembered state,
 * starting at a random entry. A LaunchedEffect loop advances that index every 9 seconds and wraps
 * at the end of the list, and each change recomposes the card with the new title and body.
 */
package br.com.dormetor.quioco

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Frases do anúncio da edição FREE, exibidas em rodízio. */
private val HOUSE_ADS = listOf(
    HouseAdText("Cobre pelas impressões com Pix", "Com o printkiosk.example o cliente paga com Pix e o dinheiro cai direto na sua conta."),
    HouseAdText("Painel online da loja", "Faturamento, páginas impressas e horários de pico de cada quiosque, de qualquer lugar."),
    HouseAdText("Cartão por aproximação", "Aceite crédito, débito, Apple Pay e Google Pay na maquininha do Mercado Pago."),
    HouseAdText("Vouchers de crédito", "Crie créditos de impressão para promoções, troco ou clientes fiéis."),
    HouseAdText("Envio pelo 4G/5G", "No printkiosk.example o cliente manda os arquivos mesmo sem Wi-Fi, pela internet do celular."),
    HouseAdText("Tem uma loja? Tenha um quiosque assim", "Transforme a sua impressora num autoatendimento. Baixe em printkiosk.example."),
)

private val AdIndigo = Color(0xFF4F46E5)
private val AdInk = Color(0xFF312E81)

/**
 * Card de anúncio, mostrado apenas na edição FREE. Começa numa frase aleatória e troca
 * a cada 9 s; o QR leva ao site com origem=printkiosk-free.
 */
@Composable
fun HouseAd(modifier: Modifier = Modifier) {
    // Returns before any state or effect is created, so outside the FREE edition the card takes no
    // space and no timer runs.
    if (!Edition.FREE) return
    // indices.random() would throw on an empty list, so HOUSE_ADS must keep at least one entry;
    // remember keeps the index across recompositions, while a fresh composition picks a new random
    // start.
    var index by remember { mutableIntStateOf(HOUSE_ADS.indices.random()) }
    // Keyed on Unit, the effect starts once when HouseAd enters composition and is cancelled when
    // it leaves; delay is the suspension point where that cancellation ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(9000)
            // With six phrases, index 5 becomes (5 + 1) % 6 = 0, returning to the first phrase.
            index = (index + 1) % HOUSE_ADS.size
        }
    }
    // Reading index here makes the card recompose on every tick of the loop above.
    val ad = HOUSE_ADS[index]
    Card(
        modifier = modifier.widthIn(max = 600.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White,
        ),
        border = BorderStroke(2.dp, Color(0xFFC7D2FE)),
    ) {
        // The QR code sits on the left, with the text column beside it, centered vertically.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The QR code is 76 dp when LocalCompact.current is true and 104 dp otherwise.
            QrImage("https://printkiosk.example/?origem=printkiosk-free", modifier = Modifier.size(if (LocalCompact.current) 76.dp else 104.dp))
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("ANÚNCIO · PRINTKIOSK.EXAMPLE", style = MaterialTheme.typography.labelSmall, color = Color(0xFF6B7280))
                Text(ad.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = AdInk)
                Text(ad.body, style = MaterialTheme.typography.bodyMedium, color = Color(0xFF374151))
                Text("printkiosk.example · 10 impressões de teste", style = MaterialTheme.typography.labelMedium, color = AdIndigo)
            }
        }
    }
}

/** Card convidando a migrar para a versão paga. */
@Composable
fun UpgradeCard() {
    // Unlike HouseAd, this card does not check Edition.FREE, so the caller decides when it
    // appears.
    Card(
        border = BorderStroke(2.dp, Color(0xFFC7D2FE)),
    ) {
        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "A versão paga não mostra anúncios e tem algumas funcionalidades extras.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                "Para baixar, vá ao nosso site, no navegador do celular, e finalize a compra!",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Black,
                textAlign = TextAlign.Center,
            )
        }
    }
}
