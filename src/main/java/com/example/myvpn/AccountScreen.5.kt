package com.example.myvpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 欢迎页 = 登录/注册 + 忘记密码。 */
@Composable
private fun WelcomeLogin(model: AccountModel) {
    var isRegister by remember { mutableStateOf(false) }   // false=登录 / true=注册
    var email by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var pwd2 by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var nick by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    var showReset by remember { mutableStateOf(false) }
    var resetDone by remember { mutableStateOf(false) }     // 刚完成重置密码，回到登录页
    val brand = Color(0xFF2E7D6B)

    if (showReset) {
        // Early return keeps the login form out of composition while the reset screen shows. The
        // remembered fields above still keep their values. A successful reset carries its email
        // back, clears the password and raises the "reset done" notice.
        ResetPasswordScreen(model, initialEmail = email, onBack = { model.clearFeedback(); showReset = false }) { resetEmail ->
            email = resetEmail; pwd = ""; showPwd = false; showReset = false; resetDone = true   // 重置成功→登录页（邮箱带出）
        }
        return
    }

    Column(Modifier.fillMaxWidth()) {
        Text(if (isRegister) "创建账号" else "登录", fontSize = 26.sp,
            color = Color(0xFF2B2620))
        Spacer(Modifier.height(18.dp))
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Caps the form at 420dp on wide screens and lets it fill narrower ones.
            Column(Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
                AccountField(email, { email = it }, "邮箱", KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                AccountField(
                    pwd, { pwd = it }, if (isRegister) "设置密码（至少8位）" else "密码",
                    visible = showPwd,
                    trailing = { TextButton(onClick = { showPwd = !showPwd }) { Text(if (showPwd) "隐藏" else "显示", color = Color.Gray) } })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // Clears old feedback and any earlier reset notice so neither carries into the
                    // reset screen.
                    TextButton(onClick = { model.clearFeedback(); resetDone = false; showReset = true }) {
                        Text("忘记密码？", color = brand)
                    }
                }
                // Register-only fields. The send-code button stays disabled while busy, during the
                // codeWait countdown, or while the email is blank.
                if (isRegister) {
                    Spacer(Modifier.height(10.dp))
                    // Shares the showPwd toggle, so both password fields show or hide together.
                    AccountField(pwd2, { pwd2 = it }, "再次输入密码", visible = showPwd)
                    Spacer(Modifier.height(10.dp))
                    // 注册必须用邮箱验证码
                    AccountField(
                        code, { code = it }, "邮箱验证码", KeyboardType.Number,
                        trailing = { TextButton(onClick = { model.sendCode(email) }, enabled = !model.busy && model.codeWait == 0 && email.isNotBlank()) { Text(if (model.codeWait > 0) "${model.codeWait}秒后重试" else "发送验证码") } })
                    Spacer(Modifier.height(10.dp))
                    AccountField(nick, { nick = it }, "昵称", KeyboardType.Text)
                }
                Spacer(Modifier.height(18.dp))
                // The reset notice is dropped on submit so it never sits beside a new result or
                // error.
                Button(
                    onClick = {
                        resetDone = false
                        model.authenticate(isRegister, email, pwd, code, nick)
                    },
                    enabled = !model.busy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // While busy, the busy label replaces the mode label.
                    Text(
                        if (model.busy) "正在提交…" else if (isRegister) "注 册" else "登 录",
                        fontSize = 18.sp
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Switching mode clears both passwords and feedback. Email, code and nickname are
                // kept.
                TextButton(
                    onClick = { isRegister = !isRegister; pwd = ""; pwd2 = ""; resetDone = false; model.clearFeedback() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (isRegister) "已有账号？立即登录" else "立即注册",
                        color = brand, fontSize = 17.sp
                    )
                }
                if (resetDone) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "密码已重置，请登录", color = brand, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // An empty error string means there is nothing to show.
                if (model.error.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        model.error, color = Color(0xFFC62828), fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
