/*
 * Turns a per-item span function for a lazy grid into a lookup by position: invoke passes the
 * grid's span scope through unchanged and applies span to the list element at the given index.
 */
package br.com.dormetor.quioco

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SpanByIndex : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>

    private val items: List<Any>

  constructor(span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>, items: List<Any>) {
    this.span = span
    this.items = items
  }

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan  {
    return span(scope, items.get(index))
  }
}
