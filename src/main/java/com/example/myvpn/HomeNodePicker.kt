/*
 * Shows a full-screen dialog for choosing a VPN server: the available entries of VpnServers.all
 * are filtered by a search string, optionally sorted by name, and listed under a fixed automatic
 * row. The caller owns all selection state. The picker only reads selected, automatic, idle,
 * loading and loggedIn, and reports taps through the callback lambdas. The search text and the
 * sort toggle are local state that each recomposition uses to rebuild the list. PickerNodeRow
 * draws one tappable row and is used here for the automatic entry.
 */
package com.example.myvpn

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * PickerGreen and PickerMuted are internal so other code in the module can share them, while
 * PickerBackground stays private and is also used as the end colour of the list's bottom fade, so
 * the fade blends into the card.
 */
internal val PickerGreen = Color(0xFF116652)
private val PickerBackground = Color(0xFFF1F5F3)
internal val PickerMuted = Color(0xFF858B90)

/**
 * Never changes the selection itself; idle gates the automatic row and the refresh button, and
 * loading swaps the refresh glyph for a spinner and disables the button.
 */
@Composable
fun HomeNodePicker(
    selected: VpnServer,
    automatic: Boolean,
    idle: Boolean,
    loading: Boolean,
    loggedIn: Boolean,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    onAutomatic: () -> Unit,
    onSelect: (VpnServer) -> Unit
) {
    // rememberSaveable keeps the query and sort toggle across configuration changes, while
    // showDialog uses plain remember, so the explanation dialog does not reopen after recreation.
    var search by rememberSaveable { mutableStateOf("") }
    var alphabetical by rememberSaveable { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // Recomputed from VpnServers.all on every recomposition, keeping only entries whose available
    // flag is true; for example, 5 servers with 2 unavailable give 3 here.
    val availableServers = VpnServers.all.filter { it.available }
    // Name matching is a case-insensitive substring test, so an empty query keeps every available
    // server; e.g. "jp" keeps "JP Tokyo" and "Osaka jp". sortedBy is stable, and with sorting off
    // the order of VpnServers.all is kept.
    val servers = availableServers
        .filter { it.name.contains(search, ignoreCase = true) }
        .let { if (alphabetical) it.sortedBy { item -> item.name } else it }
    // Shared by the LazyColumn and the bottom fade, which reads canScrollForward to decide whether
    // to show its hint.
    val listState = rememberLazyListState()

    // usePlatformDefaultWidth = false lets the content span the whole window; the card itself is
    // later capped at 560dp wide.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Inside Dialog content, LocalView is the dialog's own view, and its parent is cast to
        // DialogWindowProvider to reach the window; if the cast fails, nothing is changed.
        // SideEffect reapplies these settings after every successful composition.
        val dialogView = LocalView.current
        // Turn off the window's own animation and use a lighter dim behind the dialog.
        SideEffect {
            (dialogView.parent as? DialogWindowProvider)?.window?.apply {
                setWindowAnimations(0)
                setDimAmount(0.24f)
            }
        }
        // appeared starts false, so the first frame draws with alpha 0; LaunchedEffect(Unit) runs
        // once after that frame and flips the target, animating 0 to 1 over 180ms. There is no
        // exit animation, because dismissing removes the dialog at once.
        var appeared by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { appeared = true }
        val alpha by animateFloatAsState(
            targetValue = if (appeared) 1f else 0f,
            animationSpec = tween(180),
            label = "nodeCard"
        )

        // clickable comes before the padding modifiers, so the whole window, including the 104dp
        // bottom strip, dismisses on tap. imePadding shrinks the area while the keyboard is up,
        // which keeps the search field visible.
        Box(
            Modifier
                .fillMaxSize()
                .imePadding()
                .clickable { onDismiss() }
                .padding(horizontal = 8.dp)
                .padding(top = 8.dp, bottom = 104.dp),
            contentAlignment = Alignment.Center
        ) {
            // widthIn(max = 560.dp) followed by fillMaxSize fills the padded area but never grows
            // wider than 560dp.
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = PickerBackground,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.85f)),
                shadowElevation = 16.dp,
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxSize()
                    .graphicsLayer {
                        // Scale follows alpha: at alpha 0 the card is at 0.96, at 0.5 it is at
                        // 0.98, and at 1 it is at full size.
                        this.alpha = alpha
                        scaleX = 0.96f + 0.04f * alpha
                        scaleY = 0.96f + 0.04f * alpha
                    }
                    // Swallow taps so they don't reach the dismissing backdrop.
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A 64x30dp tap target around a 42x5dp pill, so the small handle is easy to
                    // hit; tapping it dismisses just like the backdrop.
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(64.dp, 30.dp)
                            .semantics { contentDescription = "关闭节点选择" }
                            .clickable { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            Modifier
                                .size(42.dp, 5.dp)
                                .background(Color(0xFFB4BCB8), CircleShape)
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, Color(0xFFDCE3DF))
                    ) { ComposableSingletonsHomeNodePicker.protocolHeaderText() }

                    Spacer(Modifier.height(12.dp))
                    // Every keystroke writes straight into search, which recomposes the picker and
                    // refilters servers in the same pass.
                    OutlinedTextField(
                        search,
                        { search = it },
                        Modifier.fillMaxWidth(),
                        placeholder = ComposableSingletonsHomeNodePicker.searchPlaceholderText,
                        leadingIcon = ComposableSingletonsHomeNodePicker.searchIcon,
                        trailingIcon = {
                            Row(
                                Modifier.padding(end = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Toggles alphabetical and tints its own background while sorting
                                // is on, so the current sort state is visible.
                                IconButton(
                                    onClick = { alphabetical = !alphabetical },
                                    modifier = Modifier
                                        .background(
                                            if (alphabetical) Color(0xFFD2E2DB) else Color.Transparent,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .semantics { contentDescription = "按名称排序节点" }
                                ) { ComposableSingletonsHomeNodePicker.sortIcon() }
                                // Disabled unless idle and not loading, so a refresh cannot be
                                // re-triggered until the caller clears loading; while loading, a
                                // spinner replaces the glyph.
                                IconButton(
                                    onClick = onRefresh,
                                    modifier = Modifier.semantics { contentDescription = "刷新节点" },
                                    enabled = idle && !loading
                                ) {
                                    if (loading) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            color = PickerGreen,
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Text("⟳", color = PickerMuted, fontSize = 26.sp)
                                    }
                                }
                            }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFE7EDEA),
                            unfocusedContainerColor = Color(0xFFE7EDEA),
                            focusedBorderColor = PickerGreen,
                            unfocusedBorderColor = Color(0xFFD5DDD8)
                        )
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weight 1f on both tiles splits the width equally. The first tile has no
                        // click handler, and the second only opens the explanation dialog through
                        // showDialog.
                        Surface(
                            shape = RoundedCornerShape(13.dp),
                            color = PickerGreen,
                            modifier = Modifier.weight(1f)
                        ) { ComposableSingletonsHomeNodePicker.fastModeText() }
                        Surface(
                            onClick = { showDialog = true },
                            shape = RoundedCornerShape(13.dp),
                            color = Color(0xFFE7EDEA),
                            border = BorderStroke(1.dp, Color(0xFFD2DBD5)),
                            modifier = Modifier.weight(1f)
                        ) { ComposableSingletonsHomeNodePicker.safeModeText() }
                    }
                    // Shown only while not idle; in that state the automatic row is disabled, and
                    // idle is also passed to every server row.
                    if (!idle) {
                        Text(
                            "断开 VPN 后可切换节点",
                            color = PickerMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }

                    // weight(1f) gives the list whatever height the fixed header parts leave, so
                    // it scrolls inside the card instead of stretching it.
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(top = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The 26dp bottom padding lets the last row scroll up past most of the
                        // 38dp fade overlay.
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(bottom = 26.dp)
                        ) {
                            // Always the first item, with a fixed key. It is enabled only when
                            // idle and at least one server is available. It checks
                            // availableServers rather than servers, so a search that matches
                            // nothing leaves it enabled.
                            item(key = "automatic") {
                                PickerNodeRow(
                                    flag = "🌐",
                                    name = "自动连接",
                                    badge = "Smart",
                                    selected = automatic,
                                    enabled = idle && availableServers.isNotEmpty(),
                                    onClick = onAutomatic
                                )
                            }
                            // Item keys come from a lambda that reads each server's id, and each
                            // row is drawn by HomeNodePickerItem with the index into the same
                            // servers list.
                            items(
                                servers.size,
                                KeyAtIndex({ (it as VpnServer).id }, servers),
                                ContentTypeAtIndex(DefaultContentType, servers)
                            ) { index ->
                                HomeNodePickerItem(index, servers, automatic, selected, idle, onSelect)
                            }
                            // The message is picked in order: not logged in comes first, then no
                            // available servers at all, otherwise the search matched nothing; e.g.
                            // logged in with 3 available servers and the query "zz" gives the last
                            // message.
                            if (servers.isEmpty()) {
                                item(key = "empty") {
                                    Text(
                                        when {
                                            !loggedIn -> "登录后显示可用节点"
                                            availableServers.isEmpty() -> "暂无可用节点，请刷新"
                                            else -> "没有匹配的节点"
                                        },
                                        color = PickerMuted,
                                        fontSize = 14.sp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 28.dp)
                                    )
                                }
                            }
                        }
                        // Declared after the LazyColumn in the same Box, so it draws on top of the
                        // list's bottom edge and fades from transparent to the card colour.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(38.dp)
                                .align(Alignment.BottomCenter)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            PickerBackground.copy(alpha = 0f),
                                            PickerBackground
                                        )
                                    )
                                ),
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // canScrollForward is false at the end of the list or when every row
                            // fits, so the hint shows only when more rows are below.
                            if (listState.canScrollForward) {
                                Text("⌄  下滑更多节点", color = PickerMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        // Shown inside the picker's Dialog, on top of the card; both dismissing and the confirm
        // button only reset showDialog.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    TextButton(onClick = { showDialog = false }) { ComposableSingletonsHomeNodePicker.gotItButtonText(this) }
                },
                title = ComposableSingletonsHomeNodePicker.safeModeTitleText,
                text = ComposableSingletonsHomeNodePicker.safeModeHintText
            )
        }
    }
}

/**
 * The row is still drawn normally when enabled is false; only its taps are ignored.
 */
@Composable
internal fun PickerNodeRow(
    flag: String,
    name: String,
    badge: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // clip comes before background and clickable, so the selected tint and the ripple both get
    // rounded corners; padding comes after clickable, so the padded area is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) PickerGreen.copy(alpha = 0.07f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A fixed 44dp slot keeps names aligned whatever width the flag renders at.
        Box(Modifier.width(44.dp), contentAlignment = Alignment.CenterStart) {
            RegionFlag(flag)
        }
        // weight(1f) gives the name all width left after the flag, badge and check slot; long
        // names wrap to two lines, then end in an ellipsis.
        Text(
            name,
            Modifier
                .weight(1f)
                .padding(start = 6.dp, end = 6.dp),
            color = Color(0xFF242B3B),
            fontSize = 17.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(
            badge,
            Modifier
                .background(Color(0xFFEEDFF2), RoundedCornerShape(5.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFFA255B9),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        // The 18dp box is reserved even when not selected, so rows keep the same layout when the
        // check mark appears or disappears.
        Box(Modifier.padding(start = 10.dp).size(18.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                Text("✓", color = PickerGreen, fontWeight = FontWeight.Bold)
            }
        }
    }
}
