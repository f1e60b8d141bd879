/*
 * Compose screens for an account area, driven by an AccountModel whose fields (token, profile,
 * busy, error, codeWait, codeMessage) decide what is drawn and whose methods (authenticate,
 * sendCode, resetPassword, refresh, clearFeedback) are called from buttons. Without a token,
 * WelcomeLogin shows the login and registration form and can open ResetPasswordDialog. With a
 * token, AccountScreen stacks the profile, password, subscription and management cards, hands
 * flags and callbacks to AccountFeatures and AccountOtherSettings, and ends with a logout button
 * and a confirmation dialog. Form text lives in remember or rememberSaveable holders; only the
 * saveable ones survive configuration changes. Small private helpers read or write a
 * MutableState<String> holder's value.
 */
package com.example.myvpn

import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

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
    // Returning here skips every remember call below, so those holders leave the composition while
    // logged out and start empty again after the next login.
    if (model.token == null) {
        WelcomeLogin(model)
        return
    }

    // These three flags are saveable, so the open panel, its mode and the mask setting survive
    // rotation; the four text holders below use plain remember and reset on a configuration
    // change.
    val showPw = rememberSaveable { mutableStateOf(false) }
    val showInputPw = rememberSaveable { mutableStateOf(false) }
    val changePwMode = rememberSaveable { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // Holds the title of the management action awaiting confirmation; null means no dialog. The
    // dialog below picks its message by comparing this value to the subscription-reset title.
    val confirmAction = remember { mutableStateOf<String?>(null) }
    val accent = Color(0xFF186454)
    // profile is a JSONObject that may be null before it is loaded, which is why every read below
    // goes through a safe call.
    val profile = model.profile

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            "设置",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 28.sp
        )
        // The avatar row: while logged in, its button reloads the account.
        accountCardContent(profile, model, remember { mutableStateOf(false) }, accent)

        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Column {
                    // orEmpty covers a null profile and optString covers a missing key, so both
                    // cases fall to the welcome-back text; for example, a profile without "email"
                    // shows the greeting rather than "用户：".
                    val email = profile?.optString("email").orEmpty()
                    Text(if (email.isNotEmpty()) "用户：$email" else "用户，欢迎回来", color = MaterialTheme.colorScheme.onSurface)
                }
                // Clicking only sets showPw, which reveals the panel below; since showPw is
                // saveable, the panel stays open across rotation.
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

        // The panel needs both the flag and a token, so the form is never drawn without a session.
        if (showPw.value && model.token != null) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // changePwMode picks the field pair: true shows the old and new password
                    // fields, false shows the pair bound to username and password.
                    if (changePwMode.value)
                    {
                        // All masked fields here share showInputPw, so pressing any one show/hide
                        // button unmasks or masks every field at once.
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
                        // This field is bound to username and has no visual transformation, so its
                        // text is always visible.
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
                    // The two buttons only switch changePwMode: 返回 sets it false and 确认 sets it
                    // true; no model method is called from this row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // weight(1f) on both buttons splits the row width evenly after the 10 dp
                        // gap.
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

        // Shown only while model.error is non-null, in the theme's error color.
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
                    // The "--" fallback applies only when profile is null; a profile without the
                    // key yields optString's empty default, so just the label is shown.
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
                    Text(
                        text = "流量：${profile?.optString("traffic_usage") ?: "--"}",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The lambda keeps only the digits of traffic_usage, reads them as a float,
                    // divides by 100 and clamps to 0..1: "45%" gives 0.45, "150" gives 1.0, and an
                    // empty or digit-free text fails toFloatOrNull and gives 0.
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
            // padding(0.dp, 16.dp) means no horizontal and 16 dp vertical padding, so the buttons
            // span the card's full width.
            Column(
                modifier = Modifier.padding(0.dp, 16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Stores its own title as the pending action; this exact string is what the dialog
                // compares against, so renaming one requires renaming the other.
                Button(
                    onClick = { confirmAction.value = "重置订阅" },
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
                // Any pending value other than the subscription-reset title gets the UUID message
                // in the dialog.
                Button(
                    onClick = { confirmAction.value = "重置 UUID" },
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
        // The automatic, idle and loading flags and both callbacks pass straight through; this
        // screen does not read them itself.
        AccountFeatures(automatic, idle, loading, onAutomaticChange, onRefreshNodes)
        // Receives the same model and logout callback as the rest of the screen.
        AccountOtherSettings(model, onLogout)

        // Disabled while model.busy; the content is drawn by
        // AccountScreenSingletons.logoutButtonContent, which receives the button's RowScope.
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
        ) { AccountScreenSingletons.logoutButtonContent(this) }

            // The dialog exists while confirmAction is non-null; dismissing it and pressing 确认
            // both just reset the value to null.
            confirmAction.value?.let { action ->
                AlertDialog(
                    onDismissRequest = {
                        confirmAction.value = null
                    },
                    confirmButton = {
                        Button(onClick = {
                            confirmAction.value = null
                        }) { Text("确认") }
                    },
                    title = { Text("提示") },
                    text = { Text(if (action == "重置订阅") "确定重置订阅？旧订阅将失效，硬编码配置无法自动同步。" else "确定重置 UUID？等待后端数据库 user 表新增 api_uuid 字段后可用。") }
                )
            }
    }
}

// The card row with the avatar, the email text, and the button that logs in or refreshes the account.
@Composable
internal fun accountCardContent(
    profile: JSONObject?,
    model: AccountModel,
    loginOpen: MutableState<Boolean>,
    textColor: Color
) {
    // The avatar and the text column share the row; weight(1f) lets the column take the space left
    // after the avatar.
    Row(Modifier.fillMaxWidth().padding(20.dp)) {
        // The avatar is an emoji in a rounded tinted box.
        Text("🐰", Modifier.background(Color(0xFFE7F1EC), RoundedCornerShape(16.dp)).padding(10.dp), fontSize = 37.sp)
        Column(Modifier.padding(start = 14.dp).weight(1f)) {
            // The welcome fallback applies only when profile is null; a profile without "email"
            // shows optString's empty default.
            val emailLabel = profile?.optString("email") ?: "欢迎来到 兔子VPN"
            Text(emailLabel, fontSize = 18.sp)
            // Keyed on model and loginOpen, so the lambda is rebuilt only when either instance
            // changes; onAccountButtonClick reads model.token at click time, so a token change is
            // still followed.
            val onAccountClick = remember(model, loginOpen) { { onAccountButtonClick(model, loginOpen) } }
            // Disabled while the model is busy, which also blocks a second refresh from starting.
            TextButton(onClick = onAccountClick, enabled = !model.busy) {
                accountButtonText(model, textColor)
            }
        }
    }
}

// Without a token the login dialog opens; otherwise the account data is reloaded.
private inline fun onAccountButtonClick(model: AccountModel, loginOpen: MutableState<Boolean>) {
    // loginOpen is a holder owned by the caller, which decides how to react when it turns true.
    if (model.token == null) loginOpen.value = true else model.refresh()
}

@Composable
private fun RowScope.accountButtonText(model: AccountModel, textColor: Color) {
    // The label follows the same token test as onAccountButtonClick, so the text always matches
    // what a click does.
    Text(if (model.token == null) "登录 / 注册账号" else "刷新账户信息", color = textColor)
}

// Form column of the account screen: title, email and password fields, the
// registration-only fields, the send-code and submit buttons, and the switch
// between login and register.
@Composable
fun AccountScreenContent(
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    verificationCode: MutableState<String>,
    inviteCode: MutableState<String>,
    isRegister: MutableState<Boolean>,
    model: AccountModel,
) {
    // A stateless form: every value lives in holders owned by the caller, so the caller decides
    // which of them survive rotation.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (isRegister.value) "注册 兔子VPN" else "登录 兔子VPN", fontSize = 20.sp)

        OutlinedTextField(
            email.value,
            { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            label = { Text("邮箱") },
            singleLine = true,
        )
        OutlinedTextField(
            password.value,
            { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            label = { Text("密码") },
            singleLine = true,
        )
        // Confirmation, email code and invite fields appear only in register mode; their holders
        // keep their text while hidden.
        if (isRegister.value) {
            OutlinedTextField(
                confirmPassword.value,
                { confirmPassword.value = it },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("确认密码") },
                singleLine = true,
            )
            OutlinedTextField(
                verificationCode.value,
                { verificationCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邮箱验证码") },
                singleLine = true,
            )
            // Enabled only when not busy, the countdown is zero and the email is not blank; the
            // email goes to sendCode as typed, and codeWait above zero shows the remaining
            // seconds.
            TextButton(
                onClick = { model.sendCode(email.value) },
                enabled = !model.busy && model.codeWait == 0 && email.value.isNotBlank(),
            ) { Text(if (model.codeWait > 0) "${model.codeWait}秒后重试" else "发送验证码") }
            OutlinedTextField(
                inviteCode.value,
                { inviteCode.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("邀请码") },
                singleLine = true,
            )
        }
        // The mismatch note waits until the confirmation has text, so an empty confirmation stays
        // quiet.
        if (isRegister.value && confirmPassword.value.isNotEmpty() && password.value != confirmPassword.value) {
            Text("两次密码不一致", color = MaterialTheme.colorScheme.error)
        }
        // Login needs a non-blank email and at least 8 password characters; register also needs
        // equal passwords. Example: "abcd1234" with "abcd1234" passes, while "abcd123" fails on
        // length alone.
        val canSubmit = !model.busy && password.value.length >= 8 && email.value.isNotBlank() &&
            (!isRegister.value || password.value == confirmPassword.value)
        // Both password holders are cleared as soon as authenticate returns; email, code and
        // invite keep their text for another try.
        Button(
            onClick = {
                model.authenticate(
                    isRegister.value,
                    email.value,
                    password.value,
                    verificationCode.value,
                    inviteCode.value,
                )
                password.value = ""
                confirmPassword.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) { Text(if (model.busy) "正在提交" else if (isRegister.value) "创建账号" else "登录") }
        // Switching modes clears both passwords but keeps the email, code and invite; disabled
        // while busy.
        TextButton(
            onClick = {
                isRegister.value = !isRegister.value
                password.value = ""
                confirmPassword.value = ""
            },
            enabled = !model.busy,
        ) { Text(if (isRegister.value) "已有账号，返回登录" else "没有账号，创建新账号") }
    }
}

// AccountRow: one labelled row of the account screen that puts a title on the left
// and a value on the right; below it, a helper that formats byte counts.

@Composable
private fun AccountRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge, and top alignment keeps a wrapped value
    // level with the label's first line.
    Row(Modifier.fillMaxWidth().padding(vertical = 17.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 16.sp)
        Text(value, fontSize = 14.sp, color = Color(0xFF186454), modifier = Modifier.padding(start = 12.dp))
    }
}
/**
 * Thresholds are 1024³ and 1024², with no kilobyte tier: 1610612736 gives "1.50 GB", 5242880 gives
 * "5.00 MB", and 1000 gives "1000 B". The default locale sets the decimal separator.
 */
private fun bytes(b: Double): String = when {
    b >= 1024 * 1024 * 1024 -> String.format(Locale.getDefault(), "%.2f GB", b / (1024 * 1024 * 1024))
    b >= 1024 * 1024 -> String.format(Locale.getDefault(), "%.2f MB", b / (1024 * 1024))
    else -> String.format(Locale.getDefault(), "%.0f B", b)
}

/**
 * These accessors only read or write the holder's value; the reset dialog uses them so each field
 * goes through one place.
 */
private fun emailValue(state: MutableState<String>): String = state.value

private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun codeValue(state: MutableState<String>): String = state.value

private fun setCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun passwordValue(state: MutableState<String>): String = state.value

private fun confirmValue(state: MutableState<String>): String = state.value

/**
 * The email field starts from initialEmail and is saveable, so later changes to initialEmail do
 * not reach an open dialog; onSuccess receives the trimmed email.
 */
@Composable
fun ResetPasswordDialog(
    model: AccountModel,
    initialEmail: String,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit
) {
    // the email survives configuration changes; the other fields are only remembered
    val email = rememberSaveable { mutableStateOf(initialEmail) }
    // Code and password holders use plain remember, so a configuration change empties them while
    // the email stays.
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }

    // the trimmed email must look like an address
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(emailValue(email).trim()).matches()

    // Fully qualified, yet it is the same Material 3 AlertDialog imported above.
    androidx.compose.material3.AlertDialog(
        // the dialog stays open while a request is running
        onDismissRequest = {
            if (!model.busy) {
                onDismiss()
            }
        },
        title = { Text("找回密码") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // editing the email clears the entered code and any feedback
                OutlinedTextField(
                    value = emailValue(email),
                    onValueChange = { value ->
                        setEmail(email, value)
                        setCode(code, "")
                        model.clearFeedback()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("邮箱") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                // sendResetCode passes the email as typed, while emailValid checks the trimmed
                // form.
                TextButton(
                    // sending requires a valid email and no running cooldown
                    onClick = { sendResetCode(model, email) },
                    enabled = !model.busy && emailValid && model.codeWait == 0,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    // While codeWait is above zero the label shows the seconds left; the button is
                    // disabled for the same period.
                    Text(
                        if (model.codeWait > 0) {
                            "重新发送 (${model.codeWait}s)"
                        } else {
                            "发送验证码"
                        }
                    )
                }
                // reset code
                OutlinedTextField(
                    value = codeValue(code),
                    onValueChange = { onResetCodeChange(code, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("验证码") },
                    singleLine = true
                )
                // new password, entered twice
                OutlinedTextField(
                    value = passwordValue(password),
                    onValueChange = { onResetPasswordChange(password, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // Masked like the new-password field; its text is compared to that field for the
                // mismatch note and the submit check.
                OutlinedTextField(
                    value = confirmValue(confirm),
                    onValueChange = { onResetConfirmChange(confirm, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("确认新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // The mismatch note appears only once the confirmation has text, so an empty
                // confirmation never shows it.
                if (confirmValue(confirm).isNotEmpty() && confirmValue(confirm) != passwordValue(password)) {
                    Text("两次密码不一致", color = MaterialTheme.colorScheme.error)
                }
                // codeMessage is shown in the default color and error in the error color; both
                // come from the model and are cleared by clearFeedback.
                model.codeMessage?.let { Text(it) }
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            resetPasswordSubmitButton(
                model = model,
                email = email,
                onSubmit = onSuccess,
                allowed = emailValid,
                code = code,
                newPassword = password,
                confirmPassword = confirm
            )
        },
        dismissButton = { resetDismissButton(onDismiss, model) }
    )
}

/**
 * Enabled when not busy, matches is true and all three fields are non-empty; it checks neither the
 * password length nor that password and confirmation are equal.
 */
@Composable
private fun resetPasswordConfirm(
    model: AccountModel,
    email: MutableState<String>,
    onSuccess: (String) -> Unit,
    matches: Boolean,
    code: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>
) {
    // Only the email is trimmed; the code and the password go to resetPassword exactly as typed,
    // so leading or trailing spaces count.
    TextButton(
        onClick = {
            // the email is passed trimmed
            model.resetPassword(emailValue(email).trim(), codeValue(code), passwordValue(password)) { onSuccess(emailValue(email).trim()) }
        },
        enabled = !model.busy &&
            matches &&
            codeValue(code).isNotEmpty() &&
            passwordValue(password).isNotEmpty() &&
            confirmValue(confirm).isNotEmpty()
    ) {
        // Label for the reset action.
        Text("重置密码")
    }
}

/**
 * Guarded twice: disabled while busy, and the click handler checks busy again before calling
 * onDismiss.
 */
@Composable
private fun resetDismissButton(onDismiss: () -> Unit, model: AccountModel) {
    TextButton(
        onClick = {
            if (!model.busy) {
                onDismiss()
            }
        },
        enabled = !model.busy
    ) {
        Text("取消")
    }
}

/**
 * Reuses the model's sendCode, so this dialog and registration share one codeWait countdown.
 */
private fun sendResetCode(model: AccountModel, email: MutableState<String>) =
    model.sendCode(emailValue(email))


/**
 * Same countdown rule as the other send buttons, with a space before the seconds unit.
 */
@Composable
private fun RowScope.sendCodeLabel(
    model: AccountModel,
) {
    Text(if (model.codeWait > 0) "${model.codeWait} 秒后重试" else "发送验证码")
}

/**
 * Each onReset* handler just forwards to its setReset* writer.
 */
private fun onResetCodeChange(
    state: MutableState<String>,
    value: String,
) = setResetCode(state, value)

private fun onResetPasswordChange(
    state: MutableState<String>,
    value: String,
) = setResetPassword(state, value)

private fun onResetConfirmChange(
    state: MutableState<String>,
    value: String,
) = setResetConfirm(state, value)

/**
 * The only confirm button ResetPasswordDialog uses; allowed carries the dialog's emailValid
 * result.
 */
@Composable
private fun resetPasswordSubmitButton(
    model: AccountModel, email: MutableState<String>, onSubmit: (String) -> Unit,
    allowed: Boolean, code: MutableState<String>, newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    // Keyed on model, email and onSubmit only; code and newPassword are stable holders whose value
    // is read when clicked, so the current text is still sent.
    val submit = remember(model, email, onSubmit) {
        {
            // The email goes to resetPassword untrimmed, while the trailing lambda, which
            // WelcomeLogin treats as success, passes the trimmed email on.
            model.resetPassword(emailValue(email), codeValue(code), passwordValue(newPassword)) {
                onSubmit(emailValue(email).trim())
            }
        }
    }
    // Needs a code, a password of at least 8 characters and a matching confirmation.
    TextButton(
        onClick = submit,
        enabled = !model.busy && allowed && codeValue(code).isNotBlank() &&
            passwordValue(newPassword).length >= 8 &&
            passwordValue(newPassword) == confirmValue(confirmPassword),
    ) { Text(if (model.busy) "处理中…" else "重置密码") }
}

/**
 * Disabled while busy; unlike resetDismissButton it adds no second check in the handler.
 */
@Composable
private fun resetCancelButton(onCancel: () -> Unit, model: AccountModel) =
    TextButton(onClick = onCancel, enabled = !model.busy) { Text("取消") }

/**
 * clickable comes before padding, so the whole padded row responds to taps.
 */
@Composable
private fun ManagementRow(title: String, subtitle: String?, icon: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 23.dp), verticalAlignment = Alignment.CenterVertically) {
        // DockIcon receives the icon name and a fixed gray tint.
        DockIcon(icon, Color(0xFF8B8B8B))
        Column(Modifier.weight(1f).padding(start = 18.dp)) { Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp); subtitle?.let { Text(it, modifier = Modifier.padding(top = 3.dp), color = Color.Gray, fontSize = 13.sp) } }
        // The chevron only marks the row as navigable; the click comes from the row modifier.
        Text("›", color = Color.Gray, fontSize = 25.sp)
    }
/**
 * Each of these writers just assigns the holder's value; the numbered names do not change their
 * behavior.
 */
private fun setAccountField1(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setAccountField2(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setAccountField3(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setAccountField4(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setAccountField5(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setAccountField6(
    state: MutableState<String>,
    value: String,
) { state.value = value }

/**
 * Same single assignment as the account writers above.
 */
private fun setWelcomeField1(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setWelcomeField2(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setWelcomeField3(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setWelcomeField4(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setWelcomeField5(
    state: MutableState<String>,
    value: String,
) { state.value = value }

/**
 * The reset writers; onResetCodeChange, onResetPasswordChange and onResetConfirmChange forward to
 * the last three.
 */
private fun setResetEmail(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setResetCode(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setResetPassword(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setResetConfirm(
    state: MutableState<String>,
    value: String,
) { state.value = value }

/**
 * Wording for a login/register switch: true offers the way back to login.
 */
@Composable
private fun RowScope.AccountSwitchText(state: MutableState<Boolean>) {
    Text(if (state.value) "已有账号？去登录" else "没有账号？去注册")
}

/**
 * Reads plan.name, expired_at, u, d and transfer_enable from the subscription JSON; a null
 * subscription shows dashes in every row.
 */
@Composable
private fun PlanSection(subscription: JSONObject?, model: AccountModel, color: Color) {
    Column(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
        // A blank plan name counts as none, so the row falls back to the login prompt or the
        // no-plan text.
        val planName = subscription?.optJSONObject("plan")?.optString("name")?.takeIf { it.isNotBlank() }
        AccountRow("当前套餐", planName ?: if (model.token == null) "请先登录" else "未开通套餐")
        HorizontalDivider(color = Color(0xFFF0F0F0))
        // A missing key gives optLong's default of 0, which the expiry cases below treat as no
        // date.
        val expiredAt = subscription?.optLong("expired_at", 0) ?: 0
        // Order matters: no subscription shows a dash, a positive expired_at shows a date, a named
        // plan without a date counts as long-term, and anything else shows a dash.
        val expiry = when {
            subscription == null -> "—"
            // expired_at is given in seconds
            expiredAt > 0 -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiredAt * 1000))
            planName != null -> "长期有效"
            else -> "—"
        }
        AccountRow("到期时间", expiry)
        HorizontalDivider(color = Color(0xFFF0F0F0))
        // Used traffic is upload plus download: u = 1073741824 and d = 536870912 give 1610612736,
        // shown as "1.50 GB".
        val used = (subscription?.optDouble("u", 0.0) ?: 0.0) + (subscription?.optDouble("d", 0.0) ?: 0.0)
        val traffic = subscription?.optDouble("transfer_enable", 0.0) ?: 0.0
        AccountRow("已用流量", if (subscription != null) "${bytes(used)} / ${bytes(traffic)}" else "—")
        // Keyed on both inputs; a zero transfer_enable gives 0 instead of dividing by zero, and
        // the ratio is clamped so overuse shows a full bar.
        val progress = remember(traffic, used) { { if (traffic > 0) (used / traffic).toFloat().coerceIn(0f, 1f) else 0f } }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            color = color
        )
    }
}

/**
 * Each row writes a notice string into state; a non-null value is the message to show, and
 * NoticeButton sets it back to null.
 */
@Composable
private fun ManagementSection(state: MutableState<String?>) {
    Column {
        // remember has no keys, so the lambda keeps the first holder it saw; the caller must pass
        // the same holder on every recomposition.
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

/**
 * Plain text for the current notice message.
 */
@Composable
private fun NoticeText(s: String) {
    Text(s)
}

/**
 * Clears the notice; the lambda keeps the first holder it captured, as in ManagementSection.
 */
@Composable
private fun NoticeButton(state: MutableState<String?>) {
    val onClick = remember { { state.value = null } }
    TextButton(onClick, content = { Text("确定") })
}

/**
 * Register mode, email, the reset-dialog flag and the done flag are saveable; password,
 * confirmation, code, invite and password visibility reset on a configuration change.
 */
@Composable
private fun WelcomeLogin(model: AccountModel) {
    var registerMode by rememberSaveable { mutableStateOf(value = false) }
    var accountEmail by rememberSaveable { mutableStateOf(value = "") }
    var accountPassword by remember { mutableStateOf(value = "") }
    var registerConfirmPassword by remember { mutableStateOf(value = "") }
    var emailVerificationCode by remember { mutableStateOf(value = "") }
    var inviteCode by remember { mutableStateOf(value = "") }
    var passwordVisible by remember { mutableStateOf(value = false) }
    var showResetDialog by rememberSaveable { mutableStateOf(value = false) }
    var passwordResetDone by rememberSaveable { mutableStateOf(value = false) }
    // The accent is used for links and success text.
    val accent = Color(color = 0xFF186454)
    // The dialog opens with the current login email; edits in the dialog come back only through
    // the success handler.
    if (showResetDialog) {
        ResetPasswordDialog(
            model,
            accountEmail,
            {
                // Feedback is cleared before hiding, so dialog errors do not reappear under the
                // login form.
                model.clearFeedback()
                showResetDialog = false
            },
            { email: String ->
                accountEmail = email
                // The success handler takes the dialog's trimmed email, clears the old password,
                // hides the dialog and sets the done flag that shows the new-password hint.
                accountPassword = ""
                passwordVisible = false
                showResetDialog = false
                passwordResetDone = true
            },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top space above the launcher image.
        Spacer(modifier = Modifier.height(height = 24.dp))
        // Decorative only: no content description and partly transparent.
        Image(
            painter = painterResource(id = R.drawable.myvpn_launcher),
            contentDescription = null,
            modifier = Modifier.size(size = 125.dp),
            alpha = 0.72f,
        )
        Text(
            text = if (registerMode) "创建账号" else "欢迎回来",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = if (registerMode) "注册以开始使用 兔子VPN" else "登录以继续使用 兔子VPN",
            color = Color.Gray,
            fontSize = 16.sp,
        )
        Spacer(modifier = Modifier.height(height = 3.dp))
        // Email field without trimming; the same text goes to sendCode and authenticate.
        OutlinedTextField(
            value = accountEmail,
            onValueChange = { newValue: String -> accountEmail = newValue },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(text = "邮箱地址") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        // Only this field follows passwordVisible; the confirmation field below is always masked.
        OutlinedTextField(
            value = accountPassword,
            onValueChange = { newValue: String -> accountPassword = newValue },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(text = "密码") },
            trailingIcon = {
                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                    Text(text = if (passwordVisible) "隐藏" else "显示")
                }
            },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        // The forgot-password link shows only in login mode; it clears the done flag and the
        // feedback before the dialog opens.
        if (!registerMode) {
            TextButton(
                onClick = {
                    passwordResetDone = false
                    model.clearFeedback()
                    showResetDialog = true
                },
                modifier = Modifier.align(alignment = Alignment.End),
                enabled = !model.busy,
                content = {
                    Text(
                        text = "忘记密码？",
                        color = accent,
                    )
                },
            )
        }
        // Register-only fields; their holders keep their text while login mode hides them.
        if (registerMode) {
            OutlinedTextField(
                value = registerConfirmPassword,
                onValueChange = { newValue: String -> registerConfirmPassword = newValue },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "确认密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // This send button checks only busy and a non-blank email, and its label shows no
            // countdown.
            OutlinedTextField(
                value = emailVerificationCode,
                onValueChange = { newValue: String -> emailVerificationCode = newValue },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "邮箱验证码") },
                trailingIcon = {
                    TextButton(
                        onClick = { model.sendCode(accountEmail) },
                        enabled = !model.busy && accountEmail.isNotBlank(),
                    ) {
                        Text(text = "发送验证码")
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // The invite code may stay empty; it is passed to authenticate either way.
            OutlinedTextField(
                value = inviteCode,
                onValueChange = { newValue: String -> inviteCode = newValue },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "邀请码（若无可省略）") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // Shown only once the confirmation has text and differs from the password.
            if (registerConfirmPassword.isNotEmpty() && accountPassword != registerConfirmPassword) {
                Text(
                    text = "两次密码不一致",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Status messages are hidden while the reset dialog is open
        if (!showResetDialog) {
            // The hint shows until the next submit, mode switch or opening of the dialog clears
            // the flag.
            if (passwordResetDone) {
                Text(
                    text = "密码已重置，请使用新密码登录",
                    color = accent,
                    fontSize = 14.sp,
                )
            }
            // Model messages use the accent color and model errors the error color; both hide
            // while the reset dialog is open.
            model.codeMessage?.let { message ->
                Text(
                    text = message,
                    color = accent,
                    fontSize = 14.sp,
                )
            }
            model.error?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                )
            }
        }
        // The done flag is cleared first so the hint does not sit beside the new attempt's result.
        // Enabling needs a non-blank email and at least 8 password characters, plus equal
        // passwords in register mode.
        Button(
            onClick = {
                passwordResetDone = false
                model.authenticate(
                    register = registerMode,
                    email = accountEmail,
                    password = accountPassword,
                    code = emailVerificationCode,
                    invite = inviteCode
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(height = 56.dp),
            enabled = !model.busy && accountEmail.isNotBlank() && accountPassword.length >= 8 && (!registerMode || accountPassword == registerConfirmPassword),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(color = 0xFF111111),
                contentColor = Color.White,
                disabledContainerColor = Color(color = 0xFF111111),
                disabledContentColor = Color.White,
            ),
            content = {
                if (model.busy) {
                    // The spinner replaces the label while the model is busy; the button is
                    // disabled then as well.
                    CircularProgressIndicator(
                        color = Color.White,
                        modifier = Modifier.size(size = 22.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = if (registerMode) "创建账号" else "登录",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
        )
        // Switching modes clears both passwords, the done flag and the model feedback, while
        // keeping the email, code and invite.
        TextButton(
            onClick = {
                registerMode = !registerMode
                accountPassword = ""
                registerConfirmPassword = ""
                passwordResetDone = false
                model.clearFeedback()
            },
            enabled = !model.busy,
            content = {
                Text(
                    text = if (registerMode) "已有账号？点此登录" else "还没有账号？点此注册",
                    color = accent,
                )
            },
        )
    }
}
