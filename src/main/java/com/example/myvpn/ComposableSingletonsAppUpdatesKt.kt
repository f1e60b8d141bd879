/*
 * Holds shared composable text lambdas for download-update, later, "got it" and check-update
 * labels, reused across callers.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAppUpdatesKt {
    internal val downloadUpdateButtonText: @Composable RowScope.() -> Unit = { Text("下载更新") }

    internal val laterButtonText: @Composable RowScope.() -> Unit = { Text("稍后再说") }

    internal val gotItButtonText: @Composable RowScope.() -> Unit = { Text("知道了") }

    /**
     * Has no RowScope receiver, unlike the others, so it suits a title slot outside a row.
     */
    internal val checkUpdateTitleText: @Composable () -> Unit = { Text("检查更新") }
}
