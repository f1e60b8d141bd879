/*
 * Shows a region's flag emoji as a round 34 dp badge. The emoji string is matched exactly against
 * a fixed set of bundled drawables, and the match is stretched to fill the circle. Any other
 * string falls back to a globe emoji drawn as text.
 */
package com.example.myvpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Zeigt eine runde Landesflagge; für unbekannte Flaggen wird ein Globus angezeigt. */
@Composable
fun RegionFlag(flag: String, modifier: Modifier = Modifier) {
    // Matching uses plain string equality on the whole emoji sequence, so a string with extra
    // characters or whitespace resolves to null and shows the globe.
    val res = when (flag) {
        "🇩🇪" -> R.drawable.flag_de
        "🇫🇷" -> R.drawable.flag_fr
        "🇬🇧" -> R.drawable.flag_gb
        "🇳🇱" -> R.drawable.flag_nl
        "🇺🇸" -> R.drawable.flag_us
        "🇨🇦" -> R.drawable.flag_ca
        "🇯🇵" -> R.drawable.flag_jp
        "🇰🇷" -> R.drawable.flag_kr
        "🇭🇰" -> R.drawable.flag_hk
        "🇹🇼" -> R.drawable.flag_tw
        "🇸🇬" -> R.drawable.flag_sg
        "🇲🇾" -> R.drawable.flag_my
        "🇦🇺" -> R.drawable.flag_au
        "🇮🇳" -> R.drawable.flag_in
        "🇷🇺" -> R.drawable.flag_ru
        else -> null
    }
    // Erst auf 34.dp begrenzen, dann kreisförmig zuschneiden
    Box(
        modifier = modifier.size(34.dp).clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (res != null) {
            // matchParentSize with FillBounds stretches the drawable to the 34 dp box without
            // keeping its aspect ratio, and the circular clip then trims the corners.
            Image(
                painter = painterResource(res),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            Text("🌐", fontSize = 30.sp)
        }
    }
}
