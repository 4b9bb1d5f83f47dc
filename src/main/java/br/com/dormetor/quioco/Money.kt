/*
 * Formats integer cents as pt-BR currency by dividing by 100: 1050 becomes R$ 10,50.
 */
package br.com.dormetor.quioco

import java.text.NumberFormat
import java.util.Locale

/** Formatação BRL compartilhada. */
object Money {
    private val formatter = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))

    fun format(cents: Int): String = formatter.format(cents / 100.0)
}
