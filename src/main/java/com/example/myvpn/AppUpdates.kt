/*
 * Shows up to two alert dialogs driven by AppUpdateModel: one offering a new release and one
 * showing a plain notice message. Each appears only while its model property is non-null, and its
 * buttons and dismissal call back into the model.
 */
package com.example.myvpn

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AppUpdateDialogs(model: AppUpdateModel) {
    // Read here because the click lambda below runs outside composition, where composition locals
    // cannot be read.
    val context = LocalContext.current
    model.release?.let { release ->
        AlertDialog(
            onDismissRequest = model::dismissRelease,
            title = { Text("发现新版本 v${release.versionName}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A blank or whitespace-only description falls back to a fixed default
                    // message.
                    Text(release.description.ifBlank { "新版本已发布，欢迎更新体验。" })
                    Text(
                        "点击后通过浏览器下载，完成后请按系统提示安装。",
                        modifier = Modifier.padding(top = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        try {
                            // Hands the download URL to whichever app handles ACTION_VIEW, such as
                            // a browser; this code downloads nothing itself.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)))
                            // Runs only after a successful launch, so a failed launch goes to
                            // downloadFailed instead.
                            model.dismissRelease()
                        } catch (_: ActivityNotFoundException) {
                            model.downloadFailed()
                        } catch (_: SecurityException) {
                            model.downloadFailed()
                        }
                    },
                ) { Text("前往下载") }
            },
            dismissButton = { TextButton(model::dismissRelease) { Text("稍后再说") } },
        )
    }

    // Independent of the release dialog, so both can show when both values are set.
    model.notice?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissNotice,
            confirmButton = { TextButton(model::dismissNotice) { Text("确定") } },
            title = {},
            text = { Text(message) },
        )
    }
}
