/*
 * Turns an index into its item's key; an out-of-range index throws.
 */
package com.evsatra.exoimg

class ItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
