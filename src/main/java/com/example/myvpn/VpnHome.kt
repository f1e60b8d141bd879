/*
 * Holds the selected tab, the chosen server id and the automatic flag in `rememberSaveable` state,
 * so all three survive activity recreation. It derives the server to connect (`current`) and an
 * `idle` flag from the service status, then hands these and setter lambdas to whichever screen the
 * tab selects. The dock at the bottom only switches `tab`. The screens change the server and
 * automatic mode only through the `select` and `automatic` callbacks given here.
 */
package com.example.myvpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's frame: the selected tab above a dock of four tabs. It owns the chosen server and the
 * automatic flag; in automatic mode the first available server is the one connected.
 */
@Composable
fun VpnHome(
    status: MyVpnService.Status,
    message: String?,
    onConnect: (VpnServer) -> Unit,
    onDisconnect: () -> Unit,
    onRefresh: () -> Unit,
    loading: Boolean,
    account: AccountModel,
    onLogout: () -> Unit,
) {
    // Tabs are keyed by their label text, so the `when` below and the dock list must use the same
    // strings; any other value falls to the account screen.
    var tab by rememberSaveable { mutableStateOf("首页") }
    // Only the id is saved, since `VpnServer` itself is not put in saveable state.
    var selectedId by rememberSaveable { mutableStateOf(VpnServers.default.id) }
    var automatic by rememberSaveable { mutableStateOf(false) }
    // If the saved id is no longer among the servers, the first of `VpnServers.all` is shown as
    // selected.
    val selected = VpnServers.find(selectedId) ?: VpnServers.all.first()
    // Example: automatic on with servers [A unavailable, B available] gives B; with none available
    // it falls back to the selected server.
    val current = if (automatic) VpnServers.all.firstOrNull { it.available } ?: selected else selected
    // Failed counts as idle, like Disconnected; every other status counts as busy.
    val idle = status == MyVpnService.Status.Disconnected || status == MyVpnService.Status.Failed
    // Picking a server by hand always turns automatic mode off.
    val select = { server: VpnServer -> selectedId = server.id; automatic = false }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        // `weight(1f)` gives the tab content all the height the dock does not use.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                "首页" -> HomeDashboard(account, status, current, message, loading, onRefresh, automatic, { automatic = true }, select, { onConnect(current) }, onDisconnect)
                "节点" -> NodesScreen(selected, automatic, idle, loading, message, onRefresh, { automatic = true }, select)
                "商店" -> ShopScreen(account)
                else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
                    // Unlike the other screens, the account screen gets a setter that can switch
                    // automatic mode off as well as on.
                    AccountScreen(account, onLogout, automatic, idle, loading, { automatic = it }, onRefresh)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf("首页", "节点", "商店", "我的").forEach { name ->
                val color = if (tab == name) HomeGreen else Color(0xFF9AA5A1)
                // The whole icon-and-label column is the click target for its tab.
                Column(Modifier.clickable { tab = name }.padding(horizontal = 14.dp, vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    DockIcon(name, color)
                    Text(name, color = color, fontSize = 12.sp)
                }
            }
        }
    }
}
