package com.example.myvpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The theme mode: "light", "dark" or "system", kept in the "appearance" preferences beside the
 * language.
 */
object AppAppearance {
    var mode by mutableStateOf("system")
        private set

    fun load(context: Context) {
        mode = prefs(context).getString(KEY_MODE, "system") ?: "system"
    }

    fun setMode(context: Context, value: String) {
        mode = value
        prefs(context).edit().putString(KEY_MODE, value).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    private const val KEY_MODE = "mode"
}
