package com.example.myvpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The email is read at call time, so the code goes to whatever is typed when the send action runs.
 */
private fun sendResetCode(model: AccountModel, email: MutableState<String>) =
    model.sendCode(readResetField1(email))


@Composable
private fun RowScope.sendCodeLabel(
    model: AccountModel,
) {
    // A positive codeWait shows the seconds left; zero or below shows the send label again.
    Text(if (model.codeWait > 0) "${model.codeWait} 秒后重试" else "发送验证码")
}

private fun onResetFieldChange2(
    state: MutableState<String>,
    value: String,
) = setResetField2(state, value)

private fun onResetFieldChange3(
    state: MutableState<String>,
    value: String,
) = setResetField3(state, value)

private fun onResetFieldChange4(
    state: MutableState<String>,
    value: String,
) = setResetField4(state, value)

@Composable
private fun resetPasswordSubmitButton(
    model: AccountModel, email: MutableState<String>, onSubmit: (String) -> Unit,
    allowed: Boolean, code: MutableState<String>, newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    // The lambda is handed the state holders, not their strings, so the fields are read when the
    // button is clicked rather than when this composes.
    val submit = remember(model, email, onSubmit) {
        {
            model.resetPassword(readResetField1(email), readResetField2(code), readResetField3(newPassword)) {
                // onSubmit runs only through the completion lambda given to resetPassword, and
                // gets the email trimmed, while resetPassword gets it as read.
                onSubmit(readResetField1(email).trim())
            }
        }
    }
    // Needs a code, a password of at least 8 characters and a matching confirmation.
    TextButton(
        onClick = submit,
        enabled = !model.busy && allowed && readResetField2(code).isNotBlank() &&
            readResetField3(newPassword).length >= 8 &&
            readResetField3(newPassword) == readResetField4(confirmPassword),
    ) { Text(if (model.busy) "处理中…" else "重置密码") }
}

/**
 * Cancel is disabled while a request is busy, matching the submit button.
 */
@Composable
private fun resetCancelButton(onCancel: () -> Unit, model: AccountModel) =
    TextButton(onClick = onCancel, enabled = !model.busy) { Text("取消") }

@Composable
private fun ManagementRow(title: String, subtitle: String?, icon: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 23.dp), verticalAlignment = Alignment.CenterVertically) {
        DockIcon(icon, Color(0xFF8B8B8B))
        // A null subtitle leaves only the title line.
        Column(Modifier.weight(1f).padding(start = 18.dp)) { Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp); subtitle?.let { Text(it, modifier = Modifier.padding(top = 3.dp), color = Color.Gray, fontSize = 13.sp) } }
        Text("›", color = Color.Gray, fontSize = 25.sp)
    }
/**
 * Writing a MutableState value recomposes whatever reads it; each field has its own setter that
 * does only this assignment.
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

private fun setResetField1(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setResetField2(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setResetField3(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setResetField4(
    state: MutableState<String>,
    value: String,
) { state.value = value }
