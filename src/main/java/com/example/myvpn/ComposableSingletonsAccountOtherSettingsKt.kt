/*
 * Holds shared composable text lambdas for close, language, official-channel and "got it" labels,
 * each built once and reused wherever passed.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAccountOtherSettingsKt {
    internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }

    /**
     * Has no RowScope receiver, so it fits a plain title slot rather than a row's content.
     */
    internal val languageTitleText: @Composable () -> Unit = { Text("语言") }

    internal val openChannelButtonText: @Composable RowScope.() -> Unit = { Text("前往官方频道") }

    internal val gotItButtonText: @Composable RowScope.() -> Unit = { Text("知道了") }
}
