package com.example.myvpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable
private fun RowScope.AccountSwitchText(state: MutableState<Boolean>) {
    // A true state means registering, so the link offers login instead.
    Text(if (state.value) "已有账号？去登录" else "没有账号？去注册")
}

@Composable
private fun PlanSection(subscription: JSONObject?, model: AccountModel, color: Color) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
        // A blank plan name counts as none, so the label falls back on whether a token exists.
        val planName = subscription?.optJSONObject("plan")?.optString("name")?.takeIf { it.isNotBlank() }
        AccountRow("当前套餐", planName ?: if (model.token == null) "请先登录" else "未开通套餐")
        HorizontalDivider(color = Color(0xFFF0F0F0))
        val expiredAt = subscription?.optLong("expired_at", 0) ?: 0
        // Order matters: a missing subscription shows a dash first. An expired_at of 0 or absent
        // means no date, so a named plan then reads as long-term.
        val expiry = when {
            subscription == null -> "—"
            // expired_at is given in seconds
            expiredAt > 0 -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiredAt * 1000))
            planName != null -> "长期有效"
            else -> "—"
        }
        AccountRow("到期时间", expiry)
        HorizontalDivider(color = Color(0xFFF0F0F0))
        // Used traffic is upload plus download; an absent field counts as 0.
        val used = (subscription?.optDouble("u", 0.0) ?: 0.0) + (subscription?.optDouble("d", 0.0) ?: 0.0)
        val traffic = subscription?.optDouble("transfer_enable", 0.0) ?: 0.0
        AccountRow("已用流量", if (subscription != null) "${bytes(used)} / ${bytes(traffic)}" else "—")
        // Zero quota gives 0 instead of dividing by zero. Usage over quota is clamped, e.g. 3 GB
        // used of 2 GB gives 1.5, drawn as 1.
        val progress = remember(traffic, used) { { if (traffic > 0) (used / traffic).toFloat().coerceIn(0f, 1f) else 0f } }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            color = color
        )
    }
}

@Composable
private fun ManagementSection(state: MutableState<String?>) {
    Column {
        // Each row only writes a message into state.
        val onDevice = remember { { state.value = "设备管理尚未接入，当前可在网站账户中查看相关信息。" } }
        ManagementRow("设备管理", null, "device", onDevice)
        HorizontalDivider(Modifier.padding(start = 58.dp), color = Color(0xFFECECEC))
        val onInvite = remember { { state.value = "邀请奖励以网站活动规则为准，应用内邀请功能正在接入。" } }
        ManagementRow("营销联盟", "邀请好友送会员", "invite", onInvite)
        HorizontalDivider(Modifier.padding(start = 58.dp), color = Color(0xFFECECEC))
        val onCommunity = remember { { state.value = "官方社区地址尚未设置。" } }
        ManagementRow("官方社区", "加入官方社区", "community", onCommunity)
    }
}

@Composable
private fun NoticeText(s: String) {
    Text(s)
}

@Composable
private fun NoticeButton(state: MutableState<String?>) {
    val onClick = remember { { state.value = null } }
    TextButton(onClick, content = { Text("确定") })
}
