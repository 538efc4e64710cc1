/*
 * Turns an index into its item's content type, which may be null.
 */
package com.evsatra.exoimg

class ItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
