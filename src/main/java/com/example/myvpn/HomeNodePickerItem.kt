/*
 * Renders the node at index as a picker row whose flag is true only when automatic is off and the
 * ids match; a tap passes that node to onSelect.
 */
package com.example.myvpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.HomeNodePickerItem(
    index: Int,
    items: List<VpnServer>,
    automatic: Boolean,
    selected: VpnServer,
    idle: Boolean,
    onSelect: (VpnServer) -> Unit
) {
    val node = items[index]
    PickerNodeRow(nodeFlag(node.name), node.name, "SS", !automatic && selected.id == node.id, idle) {
        onSelect(node)
    }
}
