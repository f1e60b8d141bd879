/*
 * Renders the VPN node picker. It filters `VpnServers.all` to available nodes, narrows them by a
 * case-insensitive name query and optionally sorts them by name. The result is drawn in a
 * `LazyColumn` under a scrolling header that holds the search field, the add buttons and the
 * automatic-connection row. The screen keeps only UI state (query, sort flag, dialog flag);
 * selection, refresh and automatic mode are reported through the callbacks, and the caller
 * supplies `selected`, `automatic`, `idle`, `loading` and `message` back in. `nodeFlag` picks a
 * flag emoji for a node name by substring tokens.
 */
package com.example.myvpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared accent for the focused border, the picked row's name, the automatic title and lit
 * selection dots.
 */
private val NodeGreen = Color(0xFF176451)
private val NodeBackground = Color(0xFFF5F5F5)

@Composable
fun NodesScreen(
    selected: VpnServer,
    automatic: Boolean,
    idle: Boolean,
    loading: Boolean,
    message: String?,
    onRefresh: () -> Unit,
    onAutomatic: () -> Unit,
    onSelect: (VpnServer) -> Unit,
) {
    // `rememberSaveable` keeps the query and sort toggle across configuration changes and
    // saved-state restore. An empty query matches every name, because `contains("")` is always
    // true.
    var query by rememberSaveable { mutableStateOf("") }
    var sortByName by rememberSaveable { mutableStateOf(false) }
    // Plain `remember`, so an open dialog is closed again after the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton({ showDialog = false }) { Text("好") } },
            title = { Text("手动新增服务器") },
            text = { Text("MyVPN 由服务端下发节点配置；应用内暂不保存第三方 VMess/VLESS 凭据。") },
        )
    }

    // Recomputed on each recomposition. It gates the automatic row and decides which empty-list
    // text appears at the bottom.
    val available = VpnServers.all.filter { it.available }
    // Filtering is case-insensitive, so a query of "tok" keeps a node named "Tokyo 01".
    val filtered = available.filter { it.name.contains(query, ignoreCase = true) }
    // `sortedBy` is stable and compares `String` natural order, which is by character code and not
    // locale collation. Without the toggle, rows keep the order of `VpnServers.all`.
    val shown = if (sortByName) filtered.sortedBy { it.name } else filtered

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(NodeBackground),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
    ) {
        // All header controls sit in one lazy item, so they scroll away together with the node
        // rows.
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索节点...") },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = Color.Gray) },
                trailingIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Flips the sort flag. The container is tinted while sorting is on, so the
                        // toggle doubles as its own state indicator.
                        TextButton(
                            onClick = { sortByName = !sortByName },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if (sortByName) Color(0xFFD7E2DF) else Color.Transparent,
                                contentColor = NodeGreen,
                            ),
                        ) { Icon(Icons.Default.FilterList, "排序") }
                        // Refresh is allowed only while idle and not already loading. While
                        // loading, the label turns to an ellipsis.
                        TextButton(onRefresh, enabled = idle && !loading) {
                            Text(text = if (loading) "…" else "⟳", color = Color.Gray, fontSize = 26.sp)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = NodeGreen,
                    unfocusedBorderColor = Color(0xFFDDDDDD),
                    focusedContainerColor = Color(0xFFECECEC),
                    unfocusedContainerColor = Color(0xFFECECEC),
                ),
            )

            Spacer(Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Surface(Modifier.weight(1f), RoundedCornerShape(14.dp), NodeGreen) {
                    Row(Modifier.padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Icon(Icons.Default.Add, null, tint = Color.White, modifier = Modifier.size(16.dp))
                        Text(" 添加服务器", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Only opens the informational dialog; no server is added or stored here.
                Surface(
                    onClick = { showDialog = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFECECEC),
                    border = BorderStroke(1.dp, Color(0xFFD8D8D8)),
                ) {
                    Row(Modifier.padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Icon(Icons.Default.Add, null, tint = Color(0xFF73857E), modifier = Modifier.size(16.dp))
                        Text(" 手动新增", color = Color.DarkGray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Automatic mode can be chosen only while idle and when at least one node is
            // available. Its dot lights whenever `automatic` is true.
            Surface(
                onClick = onAutomatic,
                modifier = Modifier.fillMaxWidth(),
                enabled = idle && available.isNotEmpty(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFE4EBE8),
                border = BorderStroke(1.dp, Color(0xFFC5D5D0)),
            ) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painterResource(R.drawable.myvpn_launcher),
                        null,
                        modifier = Modifier.size(38.dp).clip(CircleShape),
                    )
                    Text("自动连接", Modifier.padding(start = 14.dp), color = NodeGreen, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text("Smart", Modifier.padding(start = 10.dp).border(1.dp, Color(0xFFAAAAAA), RoundedCornerShape(5.dp)).padding(horizontal = 5.dp, vertical = 1.dp), color = Color.DarkGray, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    SelectionDot(automatic)
                }
            }

            // Explains why node rows are disabled: every row's `enabled` is tied to `idle` as
            // well.
            if (!idle) Text("断开 VPN 后可切换节点", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            // A non-null `message` from the caller is shown in the theme's error colour; null
            // shows nothing.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }

        // Keying by `id` keeps each row's identity while filtering and sorting reorder the list.
        // Ids must be unique within `shown`, as `LazyColumn` rejects duplicate keys.
        items(shown, key = { it.id }) { item ->
            val picked = !automatic && item.id == selected.id
            // Automatic mode overrides manual selection, so no row is highlighted then, even if
            // `selected` matches one.
            Surface(
                onClick = { onSelect(item) },
                modifier = Modifier.padding(vertical = 5.dp).fillMaxWidth(),
                enabled = idle,
                shape = RoundedCornerShape(if (picked) 16.dp else 8.dp),
                color = if (picked) Color(0xFFE8F5E9) else Color.Transparent,
                border = if (picked) BorderStroke(1.dp, Color(0xFF90D8B0)) else null,
            ) {
                // A picked row gets uniform 16dp padding plus a flag, while other rows use a wider
                // left inset and tighter vertical padding.
                Row(Modifier.padding(start = if (picked) 16.dp else 42.dp, end = if (picked) 16.dp else 6.dp, top = if (picked) 16.dp else 10.dp, bottom = if (picked) 16.dp else 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The flag appears only on the picked row. `nodeFlag` falls back to a globe
                    // when no token matches.
                    if (picked) Text(nodeFlag(item.name), fontSize = 34.sp, modifier = Modifier.size(42.dp), textAlign = TextAlign.Center)
                    Text(item.name, Modifier.padding(start = if (picked) 14.dp else 8.dp), color = if (picked) NodeGreen else Color(0xFF323447), fontSize = if (picked) 19.sp else 15.sp, fontWeight = if (picked) FontWeight.Bold else FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.weight(1f))
                    SelectionDot(picked)
                }
            }
        }
        // Tells apart two empty cases. With no available nodes at all, the text asks the user to
        // log in and refresh. When nodes exist but none match the query, it says there is no
        // match.
        if (shown.isEmpty()) item { Text(if (available.isEmpty()) "登录并刷新后显示可用节点" else "没有匹配的节点", Modifier.padding(vertical = 24.dp), color = Color.Gray) }
    }
}

/**
 * Small status dot used by both the automatic row and each node row.
 */
@Composable
private fun SelectionDot(selected: Boolean) {
    Box(Modifier.size(8.dp).background(if (selected) NodeGreen else Color(0xFFDADADA), CircleShape))
}

/**
 * Scans entries in list order and returns the first whose tokens appear in `name`, ignoring case,
 * so earlier entries win. For example, "Tokyo 东京 01" fails the Hong Kong, Taiwan, Malaysia and
 * Singapore entries, then matches "东京" and yields 🇯🇵. A name with both "香港" and "日本" gets 🇭🇰. Each
 * entry also lists its own emoji, so a name already carrying that flag maps to itself.
 */
fun nodeFlag(name: String): String = listOf(
    listOf("香港", "hong kong", "🇭🇰") to "🇭🇰",
    listOf("台湾", "台灣", "taiwan", "🇹🇼") to "🇹🇼",
    listOf("马来西亚", "malaysia", "🇲🇾") to "🇲🇾",
    listOf("新加坡", "singapore", "🇸🇬") to "🇸🇬",
    listOf("日本", "japan", "东京", "大阪", "🇯🇵") to "🇯🇵",
    listOf("美国", "美國", "united states", "洛杉矶", "纽约", "🇺🇸") to "🇺🇸",
    listOf("韩国", "韓國", "korea", "🇰🇷") to "🇰🇷",
    listOf("英国", "英國", "united kingdom", "🇬🇧") to "🇬🇧",
    listOf("德国", "德國", "germany", "🇩🇪") to "🇩🇪",
    listOf("加拿大", "canada", "🇨🇦") to "🇨🇦",
    listOf("澳大利亚", "澳洲", "australia", "🇦🇺") to "🇦🇺",
    listOf("法国", "法國", "france", "🇫🇷") to "🇫🇷",
    listOf("荷兰", "荷蘭", "netherlands", "🇳🇱") to "🇳🇱",
    listOf("印度", "india", "🇮🇳") to "🇮🇳",
    listOf("俄罗斯", "russia", "🇷🇺") to "🇷🇺",
).firstOrNull { (tokens, _) -> tokens.any { name.contains(it, ignoreCase = true) } }?.second ?: "🌐"
