/*
 * Key function that returns null for every item, whatever its type.
 */
package com.evsatra.exoimg

object NullItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
