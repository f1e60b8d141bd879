package com.example.myvpn

import android.content.Intent
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** MainActivity started with the panel stand-in running, plus the steps the tests share. */
class AppRule : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val activity get() = compose.activity
    val account get() = compose.activity.account

    /** The service that the activity's intents were handed to, while Android would keep it. */
    var service: ServiceController<MyVpnService>? = null

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() {
            override fun before() {
                Panel.start()
                // Robolectric makes a new Choreographer and empties the main looper for each test, while
                // Compose's UI dispatcher keeps the first Choreographer it saw and, after a state write
                // that landed once the last test had ended, its flags saying a dispatch is already posted;
                // without this a later test can wait forever for a frame. Cleared flags and one empty
                // task post the dispatch again, so what it queued before the reset runs on the new looper.
                val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
                ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
                ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
                ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
                ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
                dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
                // A fresh process: no nodes and no connection carried over from an earlier test.
                VpnServers.clear()
                @Suppress("UNCHECKED_CAST")
                (MyVpnService::class.java.getDeclaredField("mutableState").apply { isAccessible = true }.get(null) as MutableStateFlow<MyVpnService.Status>).value = MyVpnService.Status.Disconnected
            }
        }).around(compose).apply(base, description)

    /** Hands each service intent the app started to MyVpnService, and destroys a service that stopped itself, as Android would. */
    fun runServices() {
        compose.waitForIdle()
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: break
            service = service?.withIntent(intent)?.startCommand(0, 2) ?: Robolectric.buildService(MyVpnService::class.java, intent).create().startCommand(0, 1)
        }
        compose.waitForIdle()
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) service = service!!.destroy().let { null }
    }

    /** Waits for the service's status, handing on intents and stops meanwhile. */
    fun waitForStatus(status: MyVpnService.Status) = compose.waitUntil(15_000) { runServices(); MyVpnService.state.value == status }

    /** A new account with the Fast plan bought and paid for through the test's own /stub/pay, logged in, with its nodes fetched. */
    fun logInWithNodes(): String {
        val email = Panel.newEmail()
        Panel.buyAndPayFastPlan(Panel.register(email))
        logIn(email)
        compose.waitUntil(15_000) { VpnServers.all.any { it.available } }
        return email
    }

    /** The next activity the app started, such as a link opened in another app; waits for it. */
    fun openedIntent(): Intent {
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    fun onClickLabel(label: String) = compose.onNode(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label })

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the enabled clickable node with this text, scrolls it into view where it sits in a scrolling column and clicks it. */
    fun click(text: String) {
        val matcher = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun tab(name: String) = compose.onNodeWithText(name).performClick()

    /** Logs in through AccountModel, as the login form does, and waits for the profile. */
    fun logIn(email: String, password: String = Panel.PASSWORD) {
        compose.runOnUiThread { account.authenticate(false, email, password, "", "") }
        compose.waitUntil(15_000) { account.profile != null }
    }
}
