/*
 * Turns a per-item key function into a lookup by position: invoke(index) applies key to
 * items[index].
 */
package br.com.dormetor.quioco

internal class KeyByIndex : Function1<Int, Any> {

  private val key: Function1<Any?, Any>

  private val items: List<Any?>

  constructor(key: Function1<Any?, Any>, items: List<Any?>) {
    this.key = key
    this.items = items
  }

  override fun invoke(index: Int): Any  {
    return key(items.get(index))
  }
}
