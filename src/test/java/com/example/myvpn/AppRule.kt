package com.example.myvpn

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** MainActivity started with the panel stand-in running, plus the steps the tests share. */
class AppRule : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val activity get() = compose.activity
    val account get() = compose.activity.account

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() { override fun before() = Panel.start() }).around(compose).apply(base, description)

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the clickable node with this text, scrolled into view where it sits in a scrolling column. */
    fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    fun tab(name: String) = compose.onNodeWithText(name).performClick()

    /** Logs in through AccountModel, as the login form does, and waits for the profile. */
    fun logIn(email: String, password: String = Panel.PASSWORD) {
        compose.runOnUiThread { account.authenticate(false, email, password, "", "") }
        compose.waitUntil(15_000) { account.profile != null }
    }
}
