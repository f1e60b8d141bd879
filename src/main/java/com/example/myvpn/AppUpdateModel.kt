/*
 * Checks the panel's release endpoint and publishes the outcome as Compose state for the UI to
 * observe. `check` reads the installed version code on the calling thread, fetches on IO and
 * builds an `UpdateRelease`. It then sets `release` when that release is newer, or `notice` with a
 * message. `checking` keeps checks from overlapping. The dismiss methods and `downloadFailed`
 * clear or swap that state after the UI has shown it.
 */
package com.example.myvpn

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the latest release from the panel. A quiet check (showToast false) only ever shows a
 * newer release; a manual one also says when nothing is newer or the check failed.
 */
class AppUpdateModel : ViewModel() {
    var checking by mutableStateOf(false)
        private set
    var release by mutableStateOf<UpdateRelease?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
        private set

    fun check(context: Context, showToast: Boolean) {
        // A second call while a check runs is dropped, not queued; `checking` is reset only in the
        // finally block below.
        if (checking) return
        checking = true
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        viewModelScope.launch {
            try {
                // A missing `data` object or a missing required field throws a JSON exception,
                // which lands in the generic catch below.
                val data = withContext(Dispatchers.IO) { XboardApi.request("guest/app/release").getJSONObject("data") }
                // `optString` and `optInt` give "" and 0 when `description` or `minSdk` is absent,
                // so only the first three fields are required.
                val latest = UpdateRelease(
                    data.getLong("versionCode"),
                    data.getString("versionName"),
                    data.getString("apkUrl"),
                    data.optString("description"),
                    data.optInt("minSdk"),
                )
                // A quiet check that finds nothing newer leaves both `release` and `notice`
                // untouched.
                if (latest.isNewerThan(installed, Build.VERSION.SDK_INT)) release = latest
                else if (showToast) notice = "当前已是最新版本"
            } catch (e: CancellationException) {
                // Cancellation of `viewModelScope` is rethrown so that it is not reported as a
                // failed check.
                throw e
            } catch (e: Exception) {
                if (showToast) notice = "检查更新失败，请稍后重试"
            } finally {
                // Runs on success, failure and cancellation alike, so a later `check` is never
                // blocked for good.
                checking = false
            }
        }
    }

    fun dismissRelease() { release = null }

    fun dismissNotice() { notice = null }

    /**
     * Replaces the release dialog with a notice, so the two never show at once.
     */
    fun downloadFailed() { release = null; notice = "无法打开下载链接，请稍后重试" }
}
