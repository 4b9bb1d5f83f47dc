package br.com.dormetor.quioco

/**
 * Returns null for every input; the Nothing? type allows nothing else.
 */
object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing?  = null
}
