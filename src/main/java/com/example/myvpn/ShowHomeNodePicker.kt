/*
 * Opens the picker by setting the shared visibility state to true.
 */
package com.example.myvpn

import androidx.compose.runtime.MutableState

fun showHomeNodePicker(visible: MutableState<Boolean>) {
    visible.value = true
}
