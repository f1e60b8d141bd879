/*
 * Holds one shared composable lambda that draws the official-channel label inside a row.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsHomeDashboardKt {
    /**
     * Sets its color from HomeGreen instead of the theme's default text color.
     */
    internal val officialChannelButtonText: @Composable RowScope.() -> Unit = { Text("官方频道", color = HomeGreen) }
}
