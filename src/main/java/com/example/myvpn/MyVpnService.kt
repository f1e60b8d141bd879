/*
 * Runs the VPN as a foreground service. A CONNECT intent loads the chosen server's config, passes
 * it through Ipv4OnlyConfig and starts a libbox command server on one worker thread. A DISCONNECT
 * intent, a revoke or the core's stop callback tears this down on that same worker. The flags are
 * changed on the main thread, and worker results come back through the main handler. Status is
 * published through a companion StateFlow, so it outlives any single service instance.
 */
package com.example.myvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SystemProxyStatus
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MyVpnService : VpnService() {
    enum class Status(val label: String) {
        Disconnected("未连接"),
        Connecting("正在连接"),
        Connected("已连接"),
        Disconnecting("正在断开"),
        Failed("连接失败，请检查网络后重试。"),
    }

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val platform by lazy { VpnPlatform(this) }
    private var server: CommandServer? = null
    /**
     * started blocks a second connect, stopping blocks repeated stops, and cleanedUp records that
     * the tunnel is already closed so onDestroy only needs to publish finalStatus.
     */
    private var started = false
    private var stopping = false
    private var destroyed = false
    private var cleanedUp = false
    private var finalStatus = Status.Disconnected

    private val commandHandler = object : CommandServerHandler {
        // Posted to the main handler so the stop flags are only touched on the main thread.
        override fun serviceStop() { main.post { requestStop() } }
        override fun serviceReload() = unsupported()
        override fun getSystemProxyStatus() = SystemProxyStatus()
        override fun setSystemProxyEnabled(isEnabled: Boolean) = unsupported()
        override fun writeDebugMessage(message: String) = Unit
        override fun triggerNativeCrash() = unsupported()
        override fun connectSSHAgent(): Int = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            DISCONNECT -> requestStop()
            CONNECT -> connect(intent.getStringExtra(SERVER_ID))
            else -> if (!started) stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun connect(serverId: String?) {
        if (started || stopping) return
        started = true
        try {
            // prepare returns null only when VPN permission is already granted, and otherwise
            // check throws into the catch below.
            check(prepare(this) == null)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "VPN 连接", NotificationManager.IMPORTANCE_LOW),
            )
            startForeground(NOTIFICATION_ID, notification("正在连接"))
        } catch (_: Exception) {
            finalStatus = Status.Failed
            // Nothing was opened, so onDestroy can publish Failed directly, and the UI shows
            // Disconnecting until then.
            cleanedUp = true
            mutableState.value = Status.Disconnecting
            stopSelf()
            return
        }
        mutableState.value = Status.Connecting
        worker.execute {
            val result = runCatching {
                SingBoxConfig.initialize(this)
                // An unknown or null id throws here and turns the result into a failure.
                val selected = checkNotNull(serverId?.let { VpnServers.find(it) })
                    val configText = selected.config
                        ?: resources.openRawResource(checkNotNull(selected.configResource))
                            .bufferedReader().use { it.readText() }
                val newServer = Libbox.newCommandServer(commandHandler, platform)
                // Stored before start so closeTunnel can close it even if start or the later
                // checks fail.
                server = newServer
                newServer.start()
                newServer.startOrReloadService(Ipv4OnlyConfig.apply(configText), OverrideOptions())
                check(platform.hasTunnel)
            }
            val connected = result.isSuccess
            main.post {
                // If a stop or destroy ran meanwhile, the result is dropped because the teardown
                // path owns the status.
                if (!stopping && !destroyed) {
                    if (connected) {
                        mutableState.value = Status.Connected
                        getSystemService(NotificationManager::class.java)
                            .notify(NOTIFICATION_ID, notification(Status.Connected.label))
                    } else {
                        // Failure goes through the normal stop path, with Failed as the status
                        // published at the end.
                        requestStop(Status.Failed)
                    }
                }
            }
        }
    }

    private fun requestStop(result: Status = Status.Disconnected) {
        if (stopping || destroyed) return
        if (!started) {
            stopSelf()
            return
        }
        stopping = true
        finalStatus = result
        mutableState.value = Status.Disconnecting
        // The single-thread worker queues this after any running connect task, so closing never
        // overlaps starting.
        worker.execute {
            closeTunnel()
            main.post {
                cleanedUp = true
                // onDestroy skips a stop already in progress, so this post publishes the final
                // status.
                if (destroyed) {
                    mutableState.value = finalStatus
                } else {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    override fun onRevoke() {
        main.post { requestStop() }
    }

    override fun onDestroy() {
        destroyed = true
        // Three cases: teardown already done, so publish; started with no stop requested, so close
        // here; already stopping, so leave it to requestStop's posted task.
        if (started && cleanedUp) {
            mutableState.value = finalStatus
        } else if (started && !stopping) {
            mutableState.value = Status.Disconnecting
            worker.execute {
                closeTunnel()
                main.post { mutableState.value = Status.Disconnected }
            }
        }
        // shutdown still runs tasks already queued, so pending closeTunnel calls finish.
        worker.shutdown()
        super.onDestroy()
    }

    private fun closeTunnel() {
        // Clearing the field first makes a second closeTunnel call skip the server.
        val oldServer = server
        server = null
        // Each close step is wrapped on its own so one failure does not skip the rest.
        runCatching { oldServer?.closeService() }
        runCatching { oldServer?.close() }
        runCatching { platform.close() }
    }

    private fun notification(message: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnect = PendingIntent.getService(
            this,
            0,
            Intent(this, MyVpnService::class.java).setAction(DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("兔子VPN")
            .setContentText(message)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "断开", disconnect).build())
            .build()
    }

    companion object {
        const val CONNECT = "com.example.myvpn.CONNECT"
        const val DISCONNECT = "com.example.myvpn.DISCONNECT"
        const val SERVER_ID = "com.example.myvpn.SERVER_ID"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * Kept in the companion so the UI can read it without binding and it survives service
         * restarts.
         */
        private val mutableState = MutableStateFlow(Status.Disconnected)
        internal val state: StateFlow<Status> = mutableState.asStateFlow()
    }
}
