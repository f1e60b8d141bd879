package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // Hidden fields keep their values because the caller owns their state.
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
            // Only one code request can run at a time. A new one waits until the codeWait
            // countdown reaches zero, and the label shows the seconds left.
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
        // The mismatch warning waits until the confirmation has some text, so an untouched field
        // is not flagged.
        if (isRegister.value && confirmPassword.value.isNotEmpty() && password.value != confirmPassword.value) {
            Text("两次密码不一致", color = MaterialTheme.colorScheme.error)
        }
        // Submitting needs a non-blank email and a password of at least 8 characters. In register
        // mode the confirmation must also match, so "abc12345" against "abc1234" stays disabled.
        // The verification and invite codes are not checked here.
        val canSubmit = !model.busy && password.value.length >= 8 && email.value.isNotBlank() &&
            (!isRegister.value || password.value == confirmPassword.value)
        // The fields are cleared only after authenticate has been given their values. This keeps
        // the password out of state and disables the button until it is typed again.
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
        // Switching mode clears both passwords but keeps the email. It is blocked while a request
        // is in flight.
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
