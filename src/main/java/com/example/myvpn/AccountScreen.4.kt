package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// This file holds part of the account screen: one labelled row that puts a title
// on the left and a value on the right, and a helper that formats byte counts.

@Composable
private fun AccountRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 17.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 16.sp)
        // The start padding keeps a gap from the label when both texts are long.
        Text(value, fontSize = 14.sp, color = Color(0xFF186454), modifier = Modifier.padding(start = 12.dp))
    }
}
/**
 * Binary units: 1572864.0 gives "1.50 MB". Anything under 1 MiB, even 500000.0, prints as plain
 * bytes. The default locale may use a comma as the decimal mark.
 */
private fun bytes(b: Double): String = when {
    b >= 1024 * 1024 * 1024 -> String.format(Locale.getDefault(), "%.2f GB", b / (1024 * 1024 * 1024))
    b >= 1024 * 1024 -> String.format(Locale.getDefault(), "%.2f MB", b / (1024 * 1024))
    else -> String.format(Locale.getDefault(), "%.0f B", b)
}
