/*
 * Turns a per-item content-type function into a lookup by position, applying it to the list
 * element at the given index.
 */
package br.com.dormetor.quioco

class ContentTypeByIndex : Function1<Int, Any?> {
    private val contentType: (Any) -> Any?

    private val items: List<Any>


    constructor (contentType: (Any) -> Any?, items: List<Any>) {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
