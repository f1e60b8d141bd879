/*
 * Maps an index to the key lambda's result for that list item.
 */
package com.example.myvpn

internal class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
