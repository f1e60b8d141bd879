package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each val keeps one lambda instance, so call sites pass a stable reference across recompositions.
 * Entries with equal text stay separate vals, so editing one label leaves the other unchanged.
 * RowScope entries fit button content slots, and the others fit plain slots such as dialog titles
 * and bodies.
 */
internal object VpnHomeComposableSingletons {
    /** Label of a back button. */
    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "‹ 返回")
    }

    /** Label of a second back button. */
    internal val backButtonTextSecondary: @Composable RowScope.() -> Unit = {
        Text(text = "‹ 返回")
    }

    /** Label of the FAQ button. */
    internal val faqButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "常见问题")
    }

    /** Bold, horizontally padded label of the renew button. */
    internal val renewNowButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "立即续费",
            modifier = Modifier.padding(horizontal = 8.dp),
            fontWeight = FontWeight.Bold
        )
    }

    /** Title of the how-to-connect dialog. */
    internal val howToConnectText: @Composable () -> Unit = {
        Text("如何连接 VPN？")
    }

    /** Label of the how-to-connect dialog's confirm button. */
    internal val gotItDialogButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }

    /** Body text of the how-to-connect dialog. */
    internal val serverHintText: @Composable () -> Unit = {
        Text(
            text = "在服务器列表选择可用线路，再点击一键连接。直连测试使用当前网络出口。示例线路将在配置真实服务器后启用。"
        )
    }

    /** Title of the proxy mode dialog. */
    internal val proxyModeText: @Composable () -> Unit = {
        Text(text = "代理模式")
    }

    /** Label of the proxy mode dialog's confirm button. */
    internal val gotItButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }
}
