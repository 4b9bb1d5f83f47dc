package br.com.dormetor.quioco

/**
 * Returns null for every input; the Nothing? type allows nothing else.
 */
object ReviewScreenItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing?  = null
}
