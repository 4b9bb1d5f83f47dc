package br.com.dormetor.quioco

/** Uma frase do anúncio da edição FREE. */
data class HouseAdText(val title: String, val body: String)
