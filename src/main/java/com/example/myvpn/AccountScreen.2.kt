package com.example.myvpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// The card row with the avatar, the email text, and the button that logs in or refreshes the account.
@Composable
internal fun accountCardContent(
    profile: JSONObject?,
    model: AccountModel,
    loginOpen: MutableState<Boolean>,
    textColor: Color
) {
    Row(Modifier.fillMaxWidth().padding(20.dp)) {
        Text("🐰", Modifier.background(Color(0xFFE7F1EC), RoundedCornerShape(16.dp)).padding(10.dp), fontSize = 37.sp)
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            // The fallback applies only when profile is null; a profile without "email" gives the
            // empty string from optString.
            val emailLabel = profile?.optString("email") ?: "欢迎来到 兔子VPN"
            Text(emailLabel, fontSize = 18.sp)
            // Keyed on the model and state instances only; the token is read when the click runs,
            // so a token change needs no new lambda.
            val onAccountClick = remember(model, loginOpen) { { onAccountButtonClick(model, loginOpen) } }
            // Clicks are ignored while model.busy is true, so no second action starts meanwhile.
            TextButton(onClick = onAccountClick, enabled = !model.busy) {
                accountButtonText(model, textColor)
            }
        }
    }
}

// Without a token the login dialog opens; otherwise the account data is reloaded.
private inline fun onAccountButtonClick(model: AccountModel, loginOpen: MutableState<Boolean>) {
    if (model.token == null) loginOpen.value = true else model.refresh()
}

@Composable
private fun RowScope.accountButtonText(model: AccountModel, textColor: Color) {
    Text(if (model.token == null) "登录 / 注册账号" else "刷新账户信息", color = textColor)
}
