/*
 * Sets up the libbox runtime once per process. It passes the application context to the Go bridge
 * and uses a sing-box folder under no-backup storage as both base and working path.
 */
package com.example.myvpn

import android.content.Context
import go.Seq
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File

object SingBoxConfig {

    private var initialized = false

    @Synchronized
    @Throws(Exception::class)
    fun initialize(context: Context) {
        if (initialized) return
        Seq.setContext(context.applicationContext)
        val baseDir = File(context.noBackupFilesDir, "sing-box")
        baseDir.mkdirs()
        val options = SetupOptions().apply {
            fixAndroidStack = true
            basePath = baseDir.absolutePath
            workingPath = baseDir.absolutePath
            tempPath = context.cacheDir.absolutePath
            logMaxLines = 100L
        }
        Libbox.setup(options)
        // The flag is set only after setup returns, so a thrown exception lets a later call retry.
        initialized = true
    }
}
