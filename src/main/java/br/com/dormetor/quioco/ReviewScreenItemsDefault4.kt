package br.com.dormetor.quioco

class ReviewScreenItemsDefault4 : Function1<Int, Any?> {
    private val contentType: (Any) -> Any?

    private val items: List<Any>


    constructor (contentType: (Any) -> Any?, items: List<Any>) {
        this.contentType = contentType
        this.items = items
    }

    /**
     * Gives the content type of the item at this index; out-of-range indices throw.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
