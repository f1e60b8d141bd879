/*
 * A server entry whose config comes from a resource or an inline string; either one makes it
 * available.
 */
package com.example.myvpn

data class VpnServer(
    val id: String,
    val name: String,
    val description: String,
    val region: String,
    val configResource: Int? = null,
    val config: String? = null,
) {
    val available: Boolean get() = configResource != null || config != null
}
