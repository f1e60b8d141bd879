package com.example.myvpn

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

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

@Composable
fun ResetPasswordDialog(
    model: AccountModel,
    initialEmail: String,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit
) {
    // the email survives configuration changes; the other fields are only remembered
    val email = rememberSaveable { mutableStateOf(initialEmail) }
    // These three start empty whenever the dialog enters composition, while the email starts from
    // initialEmail.
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }

    // the trimmed email must look like an address
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(emailValue(email).trim()).matches()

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
                // Editing the email empties the code field but leaves codeWait unchanged, so a
                // running cooldown still blocks sending to the new address.
                TextButton(
                    // sending requires a valid email and no running cooldown
                    onClick = { sendCode(model, email) },
                    enabled = !model.busy && emailValid && model.codeWait == 0,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    // During the cooldown the label shows the remaining seconds, e.g. codeWait 30
                    // gives "重新发送 (30s)". Once it reaches 0 the label returns to the plain send
                    // text and the button re-enables if the email is valid.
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
                    onValueChange = { onCodeChange(code, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("验证码") },
                    singleLine = true
                )
                // new password, entered twice
                OutlinedTextField(
                    value = passwordValue(password),
                    onValueChange = { onPasswordChange(password, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                OutlinedTextField(
                    value = confirmValue(confirm),
                    onValueChange = { onConfirmChange(confirm, it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("确认新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true
                )
                // The mismatch note appears only once the confirmation has text, so an empty
                // confirmation never shows it. The confirm button enables on non-empty fields
                // alone and does not wait for the two to match.
                if (confirmValue(confirm).isNotEmpty() && confirmValue(confirm) != passwordValue(password)) {
                    Text("两次密码不一致", color = MaterialTheme.colorScheme.error)
                }
                // The code-sending message and the error are each shown only when non-null, and
                // both can appear at once. The error is drawn in the theme's error color.
                model.codeMessage?.let { Text(it) }
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            resetPasswordConfirm(
                model = model,
                email = email,
                onSuccess = onSuccess,
                matches = emailValid,
                code = code,
                password = password,
                confirm = confirm
            )
        },
        dismissButton = { resetDismissButton(onDismiss, model) }
    )
}

/**
 * Builds the confirm button. Here matches carries the caller's email-format check, not a
 * comparison of the two passwords.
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
    // Only the email is trimmed; the code and both passwords go to resetPassword exactly as typed,
    // so leading or trailing spaces count.
    TextButton(
        onClick = {
            // the email is passed trimmed
            model.resetPassword(emailValue(email).trim(), codeValue(code), passwordValue(password), confirmValue(confirm), onSuccess)
        },
        enabled = !model.busy &&
            matches &&
            codeValue(code).isNotEmpty() &&
            passwordValue(password).isNotEmpty() &&
            confirmValue(confirm).isNotEmpty()
    ) {
        Text("重置密码")
    }
}

@Composable
private fun resetDismissButton(onDismiss: () -> Unit, model: AccountModel) {
    // The busy check in onClick repeats the enabled condition and matches onDismissRequest, so
    // neither the button nor an outside tap or back press closes the dialog mid-request.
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
