package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Account settings page: title, profile card, subscription and management cards,
// feature toggles, other settings, the logout button and the confirmation dialog.
// Without a token the welcome/login screen is shown instead.
@Composable
fun AccountScreen(
    model: AccountModel,
    onLogout: () -> Unit,
    automatic: Boolean,
    idle: Boolean,
    loading: Boolean,
    onAutomaticChange: (Boolean) -> Unit,
    onRefreshNodes: () -> Unit,
) {
    // This returns before any state below is remembered. A logged-out pass therefore drops those
    // slots, and logging in again starts with every flag and field at its initial value.
    if (model.token == null) {
        WelcomeLogin(model)
        return
    }

    // These flags use rememberSaveable, so they survive rotation and activity recreation.
    val showPw = rememberSaveable { mutableStateOf(false) }
    val showInputPw = rememberSaveable { mutableStateOf(false) }
    val changePwMode = rememberSaveable { mutableStateOf(false) }
    // Field text uses plain remember. It is lost on recreation while the flags above persist.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // This holds the label of the management action waiting for confirmation. Null means no
    // dialog.
    val confirmaction = remember { mutableStateOf<String?>(null) }
    // The accent colour only tints the progress track, at 18% alpha.
    val accent = Color(0xFF186454)
    val profile = model.profile

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            "设置",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 28.sp
        )

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Column {
                    // A null profile gives an empty string, so the greeting falls back to the
                    // generic welcome line.
                    val email = profile?.optString("email").orEmpty()
                    Text(if (email.isNotEmpty()) "用户：$email" else "用户，欢迎回来", color = MaterialTheme.colorScheme.onSurface)
                }
                Button(
                    onClick = { showPw.value = true },
                    modifier = Modifier.fillMaxWidth().height(65.dp),
                    enabled = model.token != null,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF88FCFC),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFF88FCFC),
                        disabledContentColor = Color.White.copy(alpha = 0.45f)
                    )
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "修改密码",
                            color = Color.Black,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "修改您的账号密码",
                            color = Color.Black.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }

        if (showPw.value && model.token == null) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The mode flag chooses which pair of fields is shown. Back clears it and
                    // confirm sets it; neither button submits anything.
                    if (changePwMode.value)
                    {
                        OutlinedTextField(
                            value = oldPassword.value,
                            onValueChange = { oldPassword.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            visualTransformation = if (showInputPw.value) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                TextButton(onClick = { showInputPw.value = !showInputPw.value }) {
                                    Text(if (showInputPw.value) "隐藏旧密码" else "显示旧密码")
                                }
                            },
                            label = { Text("旧密码") },
                        )
                        OutlinedTextField(
                            value = newPassword.value,
                            onValueChange = { newPassword.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            visualTransformation = if (showInputPw.value) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                TextButton(onClick = { showInputPw.value = !showInputPw.value }) {
                                    Text(if (showInputPw.value) "隐藏新密码" else "显示新密码")
                                }
                            },
                            label = { Text("新密码") },
                        )
                    }
                    else{
                        OutlinedTextField(
                            value = username.value,
                            onValueChange = { username.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("密码")},
                        )
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = { password.value = it },
                            visualTransformation = if (showInputPw.value) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                TextButton(onClick = { showInputPw.value = !showInputPw.value }) {
                                    Text(if (showInputPw.value) "隐藏密码" else "显示密码")
                                }
                            },
                            label = { Text("密码") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        OutlinedButton(
                            onClick = {
                                changePwMode.value = false
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Text("返回")
                        }
                        Button(
                            onClick = { changePwMode.value = true },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF88FCFC),
                                contentColor = Color(0xFF121212)
                            )
                        ) {
                            Text("确认")
                        }
                    }
                }
            }
        }

        // The error line shows whenever the model holds an error, including from actions outside
        // this screen.
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Text(
            "订阅信息",
            modifier = Modifier.padding(start = 5.dp),
            color = Color.Gray
        )

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "--" fallback only catches a null profile. A present profile shows
                    // whatever optString returns for expiredAt.
                    Text(
                        "到期日期：${profile?.optString("expiredAt") ?: "--"}",
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = {
                    }) {
                        Text(
                            "查看终端数量",
                            color = Color(0xFFF3B13A)
                        )
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // As with the expiry date, "--" only appears when the whole profile is null.
                    Text(
                        text = "流量：${profile?.optString("traffic_usage") ?: "--"}",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Progress comes from the digits in traffic_usage read as a percentage: "45%"
                    // becomes "45", then 0.45. Values over 100 clamp to 1 ("250" gives 2.5, then
                    // 1.0). A null profile or a value with no digits gives 0.
                    LinearProgressIndicator(
                        progress = {
                            (profile?.optString("traffic_usage") ?: "").filter { it.isDigit() }
                                .toFloatOrNull()
                                ?.div(100f)
                                ?.coerceIn(0f, 1f)
                                ?: 0f
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFF3B13A),
                        trackColor = accent.copy(alpha = 0.18f)
                    )
                    Button(
                        onClick = { },
                        modifier = Modifier.fillMaxWidth().height(65.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF3B13A),
                            contentColor = Color.White
                        )
                    ) { Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "购买",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "前往易支付官网进行订阅购买",
                            color = Color.White.copy(alpha = 0.82f),
                            style = MaterialTheme.typography.labelMedium
                        )
                    } }
                }
            }
        }

        Text(
            text = "管理",
            modifier = Modifier.padding(start = 5.dp),
            color = Color.Gray
        )

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp
        ) {
            Column(
                modifier = Modifier.padding(0.dp, 16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // This label is compared word for word in the dialog text below. Any value other
                // than "重置订阅" gets the UUID message, so the two strings must stay in step.
                Button(
                    onClick = { confirmaction.value = "重置订阅" },
                    modifier = Modifier.fillMaxWidth().height(65.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF8051CF),
                        contentColor = Color.White
                    )
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "重置订阅",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "订阅链接泄露时使用",
                            color = Color.White.copy(alpha = 0.82f),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                // The dialog has no explicit check for this label. It shows the UUID message only
                // because the label is not "重置订阅".
                Button(
                    onClick = { confirmaction.value = "重置 UUID" },
                    modifier = Modifier.fillMaxWidth().height(65.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF8051CF),
                        contentColor = Color.White
                    )
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "重置 UUID",
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "重置订阅VM通讯使用的凭证",
                            color = Color.White.copy(alpha = 0.82f),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
        // The feature flags and the refresh callback belong to the caller. This screen only passes
        // them through.
        AccountFeatures(automatic, idle, loading, onAutomaticChange, onRefreshNodes)
        AccountOtherSettings(model, onLogout)

        // Logout is disabled while the model is busy, so it cannot start during another operation.
        Button(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = !model.busy,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF5E2E0),
                contentColor = Color(0xFFFF453A),
                disabledContainerColor = Color(0xFFF5E2E0),
                disabledContentColor = Color(0xFFFF453A).copy(alpha = 0.45f)
            )
        ) {}

            // The dialog shows only while a pending label is set. Confirm and dismiss both reset
            // it to null, which closes the dialog and leaves nothing pending.
            confirmaction.value?.let { action ->
                AlertDialog(
                    onDismissRequest = {
                        confirmaction.value = null
                    },
                    confirmButton = {
                        Button(onClick = {
                            confirmaction.value = null
                        }) { Text("确认") }
                    },
                    title = { Text("提示") },
                    text = { Text(if (action == "重置订阅") "确定重置订阅？旧订阅将失效，硬编码配置无法自动同步。" else "确定重置 UUID？等待后端数据库 user 表新增 api_uuid 字段后可用。") }
                )
            }
    }
}
