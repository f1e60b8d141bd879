/*
 * Holds the fixed labels and the search glyph for the nodes screen as top-level composable
 * lambdas, each created once when the file's values are initialised. The RowScope-receiver ones
 * fit Row-based button content slots, and the rest are plain content slots.
 */
package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shares size, weight and padding with nodesFastModeText, so swapping the two labels leaves the row
 * height unchanged; only the text and colour differ.
 */
internal val nodesSafeModeText: @Composable () -> Unit = {
    Text(
        "安全模式",
        color = Color.Gray,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 12.dp),
        textAlign = TextAlign.Center
    )
}
internal val nodesFastModeText: @Composable () -> Unit = {
    Text(
        "ϟ  快速模式",
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 12.dp),
        textAlign = TextAlign.Center
    )
}
/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so this value can be
 * passed directly as a button's content.
 */
internal val nodesSortButtonText: @Composable (RowScope.() -> Unit) = {
    Text("排序", fontSize = 14.sp)
}
/**
 * Draws the search glyph as 29sp gray text rather than as an image resource.
 */
internal val nodesSearchIcon: @Composable () -> Unit = {
    Text("⌕", color = Color.Gray, fontSize = 29.sp)
}
internal val nodesSearchPlaceholderText: @Composable () -> Unit = {
    Text("搜索节点", color = Color(0xFF909096))
}
internal val nodesGotItButtonText: @Composable (RowScope.() -> Unit) = {
    Text("知道了")
}
internal val nodesSafeModeHintText: @Composable () -> Unit = {
    Text("当前线路尚未接入安全模式，继续使用快速模式连接。")
}
/**
 * Has the same words as nodesSafeModeText but no explicit style, so colour and size come from the
 * surrounding LocalContentColor and LocalTextStyle.
 */
internal val nodesSafeModeTitleText: @Composable () -> Unit = {
    Text("安全模式")
}
