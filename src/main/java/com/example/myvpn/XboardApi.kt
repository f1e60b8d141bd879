/*
 * Calls a fixed panel API base path and returns the parsed JSON body. It sends a GET when fields
 * is null and a form-encoded POST otherwise. It throws on HTTP errors and on 2xx replies whose
 * status field reports failure. A 401 on a request that carried a token becomes SecurityException,
 * so callers can tell an expired login apart from other errors.
 */
package com.example.myvpn

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object XboardApi {
    fun request(
        path: String,
        token: String? = null,
        fields: Map<String, String>? = null
    ): JSONObject {
        val connection = (URL("https://panel.example/api/v1/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            // The token is sent unchanged as the header value, with no scheme prefix added.
            if (token != null) setRequestProperty("Authorization", token)
        }
        return try {
            if (fields != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // For example, mapOf("email" to "a b") encodes to "email=a+b".
                val body = fields.entries.joinToString("&") { (key, value) ->
                    "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null. In that case the request
            // throws.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: throw IllegalStateException("服务暂时不可用")
            // Parsing happens before the status check so error messages can come from the body. A
            // non-JSON body throws JSONException instead.
            val result = JSONObject(body)
            if (status !in 200..299) {
                if (status == 401 && token != null) throw SecurityException("登录已失效，请重新登录")
                throw IllegalStateException(result.optString("message", "请求失败，请稍后重试"))
            }
            // A 2xx reply is still treated as a failure when its status field says "fail" or
            // "error".
            if (result.optString("status") == "fail" || result.optString("status") == "error") {
                throw IllegalStateException(result.optString("message", "请求失败，请稍后重试"))
            }
            result
        } finally {
            connection.disconnect()
        }
    }
}
