/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.example.myvpn

internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
