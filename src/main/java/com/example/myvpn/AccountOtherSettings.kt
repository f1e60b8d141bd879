/*
 * Renders the "其他" settings card of the account screen as a column of rows. Each row's click
 * mostly sets local state (the language flag, the password flag or an info title/message pair),
 * and the blocks after the card read that state to show the matching dialog. The theme buttons
 * instead call AppAppearance.setMode directly. The language choice is stored in the "appearance"
 * shared preferences, and update checks go through an activity-scoped AppUpdateModel.
 */
package com.example.myvpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider

@Composable fun AccountOtherSettings(model:AccountModel,onLogout:()->Unit){val ctx=LocalContext.current
// The composition's context must be a ComponentActivity, because the cast throws otherwise.
// Scoping the model to the activity keeps its checking state across recompositions.
val appUpdate=remember(ctx){ViewModelProvider(ctx as ComponentActivity).get(AppUpdateModel::class.java)}
// A title-to-message pair that drives one reusable info dialog (help, support, error-report
// fallback, about). Null hides it.
var appInfo by remember{mutableStateOf<Pair<String,String>?>(null)}
var showLang by remember{mutableStateOf(false)}
var showPwd by remember{mutableStateOf(false)}
val prefs=remember{ctx.getSharedPreferences("appearance",Context.MODE_PRIVATE)}
// Falls back to "默认" both when the key is absent and when the stored value is null.
var lang by remember{mutableStateOf(prefs.getString("language","默认")?:"默认")}
val pkg=remember{ctx.packageManager.getPackageInfo(ctx.packageName,0)}
// versionName can be null, so "1.0.0" is shown in that case.
val version=pkg.versionName ?:"1.0.0"
Text("其他",modifier=Modifier.padding(start=5.dp),color=Color.Gray)
Surface(shape=RoundedCornerShape(20.dp),color=MaterialTheme.colorScheme.surface,shadowElevation=2.dp){Column{
FeatureRow("语言",lang,"globe",onClick={showLang=true});FeatureDivider()
// Any mode other than "light" or "dark" is labelled as following the system.
Row(Modifier.fillMaxWidth().padding(horizontal=18.dp,vertical=16.dp).heightIn(min=44.dp),verticalAlignment=Alignment.CenterVertically){FeatureIcon("sun");Column(Modifier.weight(1f).padding(start=14.dp,end=8.dp)){Text("主题模式",color=MaterialTheme.colorScheme.onSurface,fontSize=18.sp);Text(when(AppAppearance.mode){"light"->"浅色模式";"dark"->"深色模式";else->"跟随系统"},modifier=Modifier.padding(top=3.dp),color=Color.Gray,fontSize=13.sp)}
// The three boxes behave as a radio group keyed on AppAppearance.mode. Only a glyph is visible, so
// the semantics label gives screen readers the mode name.
Row(horizontalArrangement=Arrangement.spacedBy(4.dp),verticalAlignment=Alignment.Top){listOf(Triple("light","☀","浅色模式"),Triple("dark","☾","深色模式"),Triple("system","A","跟随系统")).forEach{(value,icon,label) -> val selected=AppAppearance.mode==value;Box(Modifier.size(34.dp,32.dp).clip(RoundedCornerShape(6.dp)).background(if(selected)Color(0xFF116652) else MaterialTheme.colorScheme.surfaceVariant).semantics{contentDescription=label}.selectable(selected=selected,role=Role.RadioButton,onClick={AppAppearance.setMode(ctx,value)}),contentAlignment=Alignment.Center){Text(icon,color=if(selected)Color.White else Color.Gray,fontSize=21.sp)}}}}
FeatureDivider()
FeatureRow("修改密码","修改登录密码","lock",onClick={model.clearFeedback();showPwd=true});FeatureDivider()
FeatureRow("帮助中心","帮助文档与使用教程","book",onClick={appInfo="帮助中心" to "连接：在首页选择节点，再点击或滑动连接。\n\n切换节点：先断开 VPN，再选择线路。\n\n节点无法使用：在个人中心点击「更新节点」。\n\n账户与套餐：在个人中心查看订阅信息，在商店购买或续费。\n\n仍有问题可通过「在线客服」进入官方频道获取帮助。"});FeatureDivider()
FeatureRow("在线客服","联系客服或反馈问题","headset",onClick={appInfo="在线客服" to "当前通过 Telegram 官方频道提供支持信息，可进入频道查看联系入口。"});FeatureDivider()
// Builds a plain-text report prefilled with version, Android release, API level and device, for
// example "Android：14（API 34）". If no app can receive the share, the info dialog is shown instead.
FeatureRow("错误报告","提交错误报告帮助排查问题","bug",onClick={val body="示例应用 问题反馈\n版本："+version+"\nAndroid："+Build.VERSION.RELEASE+"（API "+Build.VERSION.SDK_INT+"）\n设备："+Build.MANUFACTURER+" "+Build.MODEL+"\n\n问题描述：\n\n复现步骤：\n\n发生时间：\n";try{ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply{type="text/plain";putExtra(Intent.EXTRA_SUBJECT,"示例应用 错误报告");putExtra(Intent.EXTRA_TEXT,body)},"分享错误报告"))}catch(_:ActivityNotFoundException){appInfo="错误报告" to "没有可分享的应用，请通过官方频道反馈问题。"}});FeatureDivider()
// The row is disabled while a check is running, so repeated taps cannot start overlapping checks.
FeatureRow("检查更新",if(appUpdate.checking)"正在检查更新…" else"当前版本 v$version","download",enabled=!appUpdate.checking,onClick={appUpdate.check(ctx,showToast=true)});FeatureDivider()
FeatureRow("关于","应用信息","info",onClick={appInfo="关于示例应用" to "示例应用\n版本："+version+"\n包名："+ctx.packageName+"\n\n官方网站：site.example\n官方频道：t.me/example_channel"})
}}
// Choosing an option updates the displayed label, saves it asynchronously with apply() and closes
// the dialog. The RadioButton has a null onClick, so the whole row takes the tap.
if(showLang){AlertDialog(onDismissRequest={showLang=false},confirmButton={TextButton(onClick={showLang=false}){Text("关闭")}},title={Text("语言")},text={Column{Text("当前版本提供简体中文。",color=Color.Gray,fontSize=14.sp);listOf("默认","简体中文").forEach{o->Row(Modifier.fillMaxWidth().selectable(selected=lang==o,role=Role.RadioButton,onClick={lang=o;prefs.edit().putString("language",o).apply();showLang=false}).padding(vertical=12.dp),verticalAlignment=Alignment.CenterVertically){RadioButton(selected=lang==o,onClick=null);Text(o,modifier=Modifier.padding(start=12.dp))}}}})}
// The email is "" when there is no profile. After a successful change, a toast is shown and
// onLogout runs, so the user has to sign in again.
if(showPwd){val email=model.profile?.optString("email")?:"";ResetPasswordDialog(model,email,onDismiss={model.clearFeedback();showPwd=false},onSuccess={showPwd=false;Toast.makeText(ctx,"密码已修改，请重新登录",Toast.LENGTH_LONG).show();onLogout()})}
// Only the "在线客服" dialog gets the extra "打开频道" button. Every dismissal path clears appInfo.
appInfo?.let{(t,m)->AlertDialog(onDismissRequest={appInfo=null},confirmButton={TextButton(onClick={appInfo=null}){Text("好的")}},dismissButton=if(t=="在线客服"){{TextButton(onClick={appInfo=null;openChannel(ctx)}){Text("打开频道")}}}else null,title={Text(t)},text={Text(m)})}}
/**
 * Opens the channel link with ACTION_VIEW. When nothing can handle the link, a short toast asks
 * the user to install a browser or Telegram.
 */
private fun openChannel(ctx:Context){try{ctx.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://t.me/example_channel")))}catch(_:ActivityNotFoundException){Toast.makeText(ctx,"请安装浏览器或 Telegram",Toast.LENGTH_SHORT).show()}}
