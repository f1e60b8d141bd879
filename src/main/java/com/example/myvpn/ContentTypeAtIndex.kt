/*
 * Maps an index to the content-type lambda's result for that list item.
 */
package com.example.myvpn

internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
