package com.example.myvpn

internal object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for any item, whatever its value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
