package com.example.myvpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is created once and held in a val, so every caller and recomposition receives the
 * same instance. The RowScope ones fit Material3 button content slots.
 */
internal object ShopScreenComposableSingletons {
    /** Label of the button that reloads the plans. */
    internal val reloadPlansButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载套餐")
    }

    /** Title text of the shop screen. */
    internal val shopTitleText: @Composable () -> Unit = {
        Text(text = "商店")
    }

    /** Header icon drawn in the shop's green. */
    internal val shopHeaderIconGreen: @Composable () -> Unit = {
        ShopHeaderIcon(receipt = false, color = ShopGreen)
    }

    /** Header icon drawn greyed out. */
    internal val shopHeaderIconGray: @Composable () -> Unit = {
        ShopHeaderIcon(receipt = true, color = Color.Gray)
    }

    /** Label of the "知道了" confirm button. */
    internal val gotItButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }
}
