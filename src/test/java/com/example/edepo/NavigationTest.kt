/*
 * Composes MainNavigation directly, without an activity, and checks that its start screen shows
 * the app title.
 */
package com.example.edepo

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createComposeRule()

    @Test fun mainNavigationStartsOnMainScreen() {
        rule.setContent { MainNavigation() }
        rule.onNodeWithText("Acme™ WMS").assertExists()
    }
}
