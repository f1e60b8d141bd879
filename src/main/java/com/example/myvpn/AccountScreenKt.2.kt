package com.example.myvpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

@Composable
private fun WelcomeLogin(model: AccountModel) {
    var registerMode by rememberSaveable { mutableStateOf(value = false) }
    var accountEmail by rememberSaveable { mutableStateOf(value = "") }
    // Password, confirmation, verification code and invite code use plain remember, so they are
    // lost on rotation or process recreation, while mode, email and the reset flags use
    // rememberSaveable and survive.
    var accountPassword by remember { mutableStateOf(value = "") }
    var registerConfirmPassword by remember { mutableStateOf(value = "") }
    var emailVerificationCode by remember { mutableStateOf(value = "") }
    // newPassword backs the invite-code field and is passed to auth as inviteCode, not as a
    // password.
    var newPassword by remember { mutableStateOf(value = "") }
    var passwordVisible by remember { mutableStateOf(value = false) }
    var showResetDialog by rememberSaveable { mutableStateOf(value = false) }
    var passwordResetDone by rememberSaveable { mutableStateOf(value = false) }
    val accent = Color(color = 0xFF186454)
    if (showResetDialog) {
        ResetPasswordDialog(
            model,
            accountEmail,
            {
                // Clearing the model error on dismiss stops a dialog failure from showing in the
                // main status area.
                model.clearError()
                showResetDialog = false
            },
            { email: String ->
                accountEmail = email
                accountPassword = ""
                passwordVisible = false
                showResetDialog = false
                // This flag makes the "password reset" notice appear once the dialog has closed.
                passwordResetDone = true
            },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = ((36)).dp),
        verticalArrangement = Arrangement.spacedBy(((18)).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(height = ((24)).dp))
        Image(
            painter = painterResource(id = R.drawable.myvpn_launcher),
            contentDescription = null,
            modifier = Modifier.size(size = ((125)).dp),
            alpha = (0.72f),
        )
        Text(
            text = if (registerMode) "创建账号" else "欢迎回来",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = ((32)).sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = if (registerMode) "注册以开始使用 兔子VPN" else "登录以继续使用 兔子VPN",
            color = Color.Gray,
            fontSize = ((16)).sp,
        )
        Spacer(modifier = Modifier.height(height = ((3)).dp))
        OutlinedTextField(
            value = accountEmail,
            onValueChange = { newValue: String -> accountEmail = newValue },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(text = "邮箱地址") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(((16)).dp),
        )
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
            shape = RoundedCornerShape(((16)).dp),
        )
        // The forgot-password link only appears in login mode and is disabled while the model is
        // busy.
        if (!(registerMode)) {
            // The old notice and error are cleared before the dialog opens, so they do not
            // reappear when it closes.
            TextButton(
                onClick = {
                    passwordResetDone = false
                    model.clearError()
                    showResetDialog = true
                },
                modifier = Modifier.align(alignment = Alignment.End),
                enabled = !(model.busy),
                content = {
                    Text(
                        text = "忘记密码？",
                        color = accent,
                    )
                },
            )
        }
        if (registerMode) {
            OutlinedTextField(
                value = registerConfirmPassword,
                onValueChange = { newValue: String -> registerConfirmPassword = newValue },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "确认密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = RoundedCornerShape(((16)).dp),
            )
            OutlinedTextField(
                value = emailVerificationCode,
                onValueChange = { newValue: String -> emailVerificationCode = newValue },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "邮箱验证码") },
                trailingIcon = {
                    TextButton(
                        onClick = { model.sendEmailCode(accountEmail) },
                        enabled = !(model.busy) && accountEmail.isNotBlank(),
                    ) {
                        Text(text = "发送验证码")
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(((16)).dp),
            )
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newValue: String -> newPassword = newValue },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(text = "邀请码（若无可省略）") },
                singleLine = true,
                shape = RoundedCornerShape(((16)).dp),
            )
            // The mismatch warning waits until something is typed in the confirmation field, so an
            // untouched field shows no error.
            if (registerConfirmPassword.isNotEmpty() && accountPassword != registerConfirmPassword) {
                Text(
                    text = "两次密码不一致",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Status messages are hidden while the reset dialog is open
        if (!showResetDialog) {
            if (passwordResetDone) {
                Text(
                    text = "密码已重置，请使用新密码登录",
                    color = accent,
                    fontSize = ((14)).sp,
                )
            }
            model.codeMessage?.let { message ->
                Text(
                    text = message,
                    color = accent,
                    fontSize = ((14)).sp,
                )
            }
            model.error?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = ((14)).sp,
                )
            }
        }
        Button(
            onClick = {
                passwordResetDone = false
                model.auth(
                    isRegister = registerMode,
                    email = accountEmail,
                    password = accountPassword,
                    emailCode = emailVerificationCode.ifBlank(defaultValue = { null }),
                    inviteCode = newPassword.ifBlank(defaultValue = { null })
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(height = ((56)).dp),
            enabled = !(model.busy) && accountEmail.isNotBlank() && accountPassword.length >= 8 && (!(registerMode) || accountPassword == registerConfirmPassword),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(color = 0xFF111111),
                contentColor = Color.White,
                disabledContainerColor = Color(color = 0xFF111111),
                disabledContentColor = Color.White,
            ),
            content = {
                if (model.busy) {
                    // While busy, the spinner replaces the button label. The button is also
                    // disabled then, so a second submit cannot start.
                    CircularProgressIndicator(
                        color = Color.White,
                        modifier = Modifier.size(size = ((22)).dp),
                        strokeWidth = ((2)).dp,
                    )
                } else {
                    Text(
                        text = if (registerMode) "创建账号" else "登录",
                        fontSize = ((18)).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
        )
        // Switching modes wipes both password fields, the reset notice and the model error. The
        // email, verification code and invite code are kept.
        TextButton(
            onClick = {
                registerMode = !(registerMode)
                accountPassword = ""
                registerConfirmPassword = ""
                passwordResetDone = false
                model.clearError()
            },
            enabled = !(model.busy),
            content = {
                Text(
                    text = if (registerMode) "已有账号？点此登录" else "还没有账号？点此注册",
                    color = accent,
                )
            },
        )
    }
}
