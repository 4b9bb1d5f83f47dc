/*
 * Draws the review screen's summary row: a copy counter with minus and plus buttons, then the page
 * total and, when payment is required, the formatted price. Every value shown is read from the
 * KioskViewModel, and the buttons only call its removeCopy and addCopy, so this class keeps no
 * state of its own. Content is an extension on ColumnScope, so it can only be called from inside a
 * Column body.
 */
package br.com.dormetor.quioco

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class ReviewScreenContent(private val model: KioskViewModel) {

    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text("Cópias", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            // Minus is disabled at one copy, so this button cannot lower the count below 1.
            FilledIconButton(
                onClick = { model.removeCopy() },
                enabled = model.copies > 1,
                modifier = Modifier.size(56.dp),
            ) { Icon(Icons.Filled.Remove, "−") }
            // The minimum width keeps even a one-digit count in a slot as wide as the buttons.
            Text(
                "${model.copies}",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(min = 56.dp),
            )
            // In the free edition, one more copy of every item must still fit in the remaining free pages.
            val maxReached = model.copies >= model.settings.maxCopies ||
                (Edition.FREE && model.items.sumOf { it.pageCount } * (model.copies + 1) > model.freeLeft)
            // Example: items of 3 and 2 pages at 2 copies give 5 × 3 = 15; with freeLeft at 12,
            // plus is disabled even below maxCopies.
            FilledIconButton(
                onClick = { model.addCopy() },
                enabled = !maxReached,
                modifier = Modifier.size(56.dp),
            ) { Icon(Icons.Filled.Add, "+") }
            // The weighted spacer takes all leftover row width, pushing the totals column to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // The plural suffix is added for every count except exactly 1, so zero pages also
                // reads as plural.
                Text(
                    "${model.totalPages} página${if (model.totalPages == 1) "" else "s"}",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The price is shown only when the model requires payment, and amountCents is
                // handed to Money.format unchanged.
                if (model.requiresPayment) {
                    Text(
                        Money.format(model.amountCents),
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
