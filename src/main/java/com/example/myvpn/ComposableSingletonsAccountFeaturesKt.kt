/*
 * Holds one shared composable lambda that draws the Chinese "got it" label inside a row, such as a
 * button's content.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAccountFeaturesKt {
    internal val gotItButtonText: @Composable RowScope.() -> Unit = { Text("知道了") }
}
