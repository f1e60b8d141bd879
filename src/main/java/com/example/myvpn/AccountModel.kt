/*
 * Keeps the signed-in account as Compose state and drives the sign-in, registration, email-code,
 * password-reset and profile requests. Each public action checks its input on the caller's thread,
 * then hands a suspend block to run, which marks the model busy, runs the block on the IO
 * dispatcher and turns any failure into error text. Blocks write their results back on the main
 * dispatcher. accountRevision goes up when the token or profile changes through sign-in, payment
 * refresh or logout, but not through refresh.
 */
package com.example.myvpn

import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountModel : ViewModel() {
    var token by mutableStateOf<String?>(null)
        private set
    var profile by mutableStateOf<JSONObject?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var accountRevision by mutableIntStateOf(0)
        private set
    var codeMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Seconds left before another code may be requested; sendCode does nothing while this is above
     * zero.
     */
    var codeWait by mutableIntStateOf(0)
        private set

    fun authenticate(register: Boolean, email: String, password: String, code: String, invite: String) {
        // Dropping calls while busy keeps two requests from racing to set token and profile.
        if (busy) return
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || password.length < 8) error = "请输入有效邮箱及至少 8 位密码"
        else run {
            val fields = mutableMapOf("email" to email.trim(), "password" to password)
            // Registration adds the email code and invite code, while login sends only email and
            // password.
            if (register) { fields["email_code"] = code.trim(); fields["invite_code"] = invite.trim() }
            val path = if (register) "passport/auth/register" else "passport/auth/login"
            completeLogin(path, fields)
        }
    }

    private suspend fun completeLogin(
        path: String,
        fields: Map<String, String>
    ) {
        // A response without data or auth_data throws JSONException, which run shows as the
        // exception message.
        val auth = XboardApi.request(path, fields = fields).getJSONObject("data").getString("auth_data")
        // The token is published before the subscription fetch, so a failure in the second request
        // leaves the token set with profile still null.
        withContext(Dispatchers.Main) { token = auth }
        val subscribe = XboardApi.request("user/getSubscribe", auth).getJSONObject("data")
        withContext(Dispatchers.Main) { profile = subscribe; accountRevision++ }
    }

    fun sendCode(email: String) {
        if (busy || codeWait > 0) return
        codeMessage = null
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) error = "请先填写有效的邮箱地址"
        else run {
            val api = XboardApi.request("passport/comm/sendEmailVerify", fields = mapOf("email" to email.trim()))
            // A false or missing data flag becomes an exception carrying the server message, so
            // run reports it like any other failure.
            if (!api.optBoolean("data", false)) throw IllegalStateException(api.optString("message", "验证码请求未成功"))
            withContext(Dispatchers.Main) {
                codeMessage = "发送请求已受理，请检查收件箱和垃圾邮件。验证码 5 分钟内有效。"
                codeWait = 60
                // The countdown is its own coroutine, so busy clears as soon as the request ends,
                // and it goes from 60 to 0 in one-second steps.
                viewModelScope.launch {
                    while (codeWait > 0) {
                        delay(1_000)
                        codeWait--
                    }
                }
            }
        }
    }

    fun clearFeedback() { error = null; codeMessage = null }

    fun resetPassword(email: String, code: String, password: String, onSuccess: () -> Unit) {
        if (busy) return
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || code.isBlank() || password.length < 8) {
            error = "请输入有效邮箱、邮箱验证码和至少 8 位的新密码"
        } else run {
            val result = XboardApi.request("passport/auth/forget", fields = mapOf("email" to email.trim(), "email_code" to code.trim(), "password" to password))
            if (!result.optBoolean("data", false)) throw IllegalStateException(result.optString("message", "密码重置失败，请重试"))
            withContext(Dispatchers.Main) { clearFeedback(); onSuccess() }
        }
    }

    fun refresh() {
        val auth = token
        // Unlike the other actions, a missing token or a busy model makes this a silent no-op, and
        // accountRevision stays unchanged.
        if (auth != null && !busy) run { val subscribe = XboardApi.request("user/getSubscribe", auth).getJSONObject("data"); withContext(Dispatchers.Main) { profile = subscribe } }
    }

    // Applies the fetched profile only if the given token is still the current one.
    suspend fun refreshAfterPayment(auth: String) {
        // This path bypasses run, so busy is not set and request errors reach the caller.
        val subscribe = withContext(Dispatchers.IO) {
            XboardApi.request("user/getSubscribe", auth).getJSONObject("data")
        }
        if (token == auth) {
            profile = subscribe
            accountRevision++
        }
    }

    /**
     * Also clears the shared VpnServers list, so no server data remains after sign-out.
     */
    fun logout() { token = null; profile = null; error = null; accountRevision++; VpnServers.clear() }

    private fun run(action: suspend () -> Unit) {
        busy = true; error = null
        viewModelScope.launch {
            try { withContext(Dispatchers.IO) { action() } }
            catch (error: CancellationException) { throw error }
            catch (error: SecurityException) { logout(); this@AccountModel.error = error.message }
            catch (error: Exception) { this@AccountModel.error = if (error is IOException) "网络连接失败，请重试" else error.message ?: "请求失败" }
            finally { busy = false }
        }
    }
}
