/*
 * Hosts the Compose VPN home screen and drives connecting, disconnecting and server-list refresh
 * from it. A connect request stores the chosen server, asks once for notification permission on
 * API 33 and later, then gets system VPN consent if needed, and finally starts MyVpnService in the
 * foreground with the server id. The chosen server id and the asked-once flag are kept in the
 * saved-instance bundle, so they survive activity recreation.
 */
package com.example.myvpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity:ComponentActivity(){
 val account:AccountModel by lazy{ViewModelProvider(this).get(AccountModel::class.java)}
 val shopOrders:ShopOrderModel by lazy{ViewModelProvider(this).get(ShopOrderModel::class.java)}
 val updates:AppUpdateModel by lazy{ViewModelProvider(this).get(AppUpdateModel::class.java)}
 /**
  * message and loading are Compose state, so changing them redraws VpnHome; serverId and
  * requestedNotifications are plain fields that persist only through onSaveInstanceState.
  */
 private var message by mutableStateOf<String?>(null);private var loading by mutableStateOf(false);private var serverId=VpnServers.default.id;private var requestedNotifications=false

 /**
  * The light bar style here is only the starting point; the SideEffect below reapplies it after
  * every composition to match the resolved theme.
  */
 override fun onCreate(saved:Bundle?){super.onCreate(saved);enableEdgeToEdge(statusBarStyle=SystemBarStyle.light(Color.TRANSPARENT,Color.TRANSPARENT),navigationBarStyle=SystemBarStyle.light(Color.TRANSPARENT,Color.TRANSPARENT));serverId=saved?.getString(KEY_SERVER_ID)?:VpnServers.default.id;requestedNotifications=saved?.getBoolean(KEY_REQUESTED_NOTIFICATIONS)?:false;AppAppearance.load(this);setContent{
  // Only the exact values "dark" and "light" override the theme; any other mode follows the system
  // setting.
  val darkMode=when(AppAppearance.mode){"dark"->true;"light"->false;else->isSystemInDarkTheme()}
  SideEffect{enableEdgeToEdge(statusBarStyle=if(darkMode)SystemBarStyle.dark(Color.TRANSPARENT)else SystemBarStyle.light(Color.TRANSPARENT,Color.TRANSPARENT),navigationBarStyle=if(darkMode)SystemBarStyle.dark(Color.TRANSPARENT)else SystemBarStyle.light(Color.TRANSPARENT,Color.TRANSPARENT))}
  MaterialTheme(colorScheme=if(darkMode)darkColorScheme()else lightColorScheme()){
   LaunchedEffect(Unit){updates.check(applicationContext,false)}
   // Each LaunchedEffect restarts when its key changes, so orders reload on every token change and
   // servers refresh on every account revision while logged in.
   LaunchedEffect(account.token){shopOrders.load(account.token)}
   LaunchedEffect(account.accountRevision){if(account.token!=null)refreshServers()}
   // Logout sends the DISCONNECT action through stopService and then clears the account, while the
   // normal disconnect delivers it through startService.
   VpnHome(MyVpnService.state.collectAsState().value,message,::requestConnection,{startService(intent(MyVpnService.DISCONNECT))},::refreshServers,loading,account,{stopService(intent(MyVpnService.DISCONNECT));account.logout()});AppUpdateDialogs(updates)
  }}
 }
 override fun onSaveInstanceState(out:Bundle){out.putString(KEY_SERVER_ID,serverId);out.putBoolean(KEY_REQUESTED_NOTIFICATIONS,requestedNotifications);super.onSaveInstanceState(out)}
 override fun onResume(){super.onResume();shopOrders.checkStatus(account)}
 override fun onPause(){shopOrders.stopChecking();super.onPause()}
 /**
  * Both launchers are registered as property initializers, before the activity starts, which
  * registerForActivityResult requires.
  */
 private val vpnPermission=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){if(it.resultCode==Activity.RESULT_OK)connect()else message="未授予 VPN 权限。"}
 /**
  * The permission result is ignored: VPN preparation continues whether notifications were granted
  * or denied.
  */
 private val notificationPermission=registerForActivityResult(ActivityResultContracts.RequestPermission()){prepareVpn()}

 fun refreshServers(){
  val url=account.profile?.optString("subscribe_url")?.takeIf{it.isNotBlank()}
  if(url==null){message="请到「我的」登录账号后获取线路。";return}
  // The missing-URL message is still set while a refresh runs; only the network call is guarded
  // against overlap.
  if(loading)return
  loading=true
  lifecycleScope.launch{
   // The message is cleared only on success, and finally resets loading even when the refresh
   // throws.
   try{withContext(Dispatchers.IO){VpnServers.refresh(applicationContext,url)};message=null}
   catch(e:Exception){message="线路加载失败，请检查网络后点击刷新线路。"}
   finally{loading=false}
  }
 }

 fun requestConnection(server:VpnServer){
  serverId=server.id;message=null
  if(Build.VERSION.SDK_INT>=33&&!requestedNotifications&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
   requestedNotifications=true;notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);return
  }
  prepareVpn()
 }
 /**
  * VpnService.prepare returns null when consent is already held, so the consent screen is skipped.
  */
 private fun prepareVpn(){val request=VpnService.prepare(this);if(request==null){connect();return};vpnPermission.launch(request)}
 private fun connect(){
  try{
   // Starting a foreground service can throw; both failure types become a user-facing message
   // instead of a crash.
   startForegroundService(intent(MyVpnService.CONNECT).putExtra(MyVpnService.SERVER_ID,serverId))
  }catch(e:IllegalStateException){
   message="无法启动 VPN 服务，请在应用打开时重试。"
  }catch(e:SecurityException){
   message="无法启动 VPN 服务，请检查系统授权。"
  }
 }
 private fun intent(action:String)=Intent(this,MyVpnService::class.java).setAction(action)
 companion object{private const val KEY_SERVER_ID="com.example.myvpn.SERVER_ID";private const val KEY_REQUESTED_NOTIFICATIONS="requestedNotifications"}
}
