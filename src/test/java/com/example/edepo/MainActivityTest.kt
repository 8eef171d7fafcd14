/*
 * Robolectric UI tests that launch MainActivity and check the screen it opens on, driven by the
 * Auth session and the onboarding flag in shared preferences. They also cover signing in,
 * finishing onboarding, signing out and the login error messages. The empty compose rule attaches
 * to whatever activity ActivityScenario launches, so every assertion must run inside a launch
 * block. TestTenant.signUp both creates and signs in the account, which is why some tests sign out
 * again before showing the login form.
 */
package com.example.edepo

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.edepo.config.FirebaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Signing out before every test keeps a session left by an earlier test from deciding the
     * start screen.
     */
    @Before fun signedOut() = FirebaseManager.auth.signOut()

    /**
     * Finds the fields and the button by their visible labels, so these texts must match the login
     * screen.
     */
    private fun signIn(email: String, password: String) {
        rule.onNodeWithText("E-posta").performTextInput(email)
        rule.onNodeWithText("Şifre").performTextInput(password)
        rule.onNodeWithText("Giriş Yap").performClick()
    }

    /**
     * Three launches trace the start rule in order: no session opens login, a session without the
     * flag opens onboarding (emoji first), and a session with the flag opens the dashboard (emoji
     * last).
     */
    @Test fun startScreenFollowsSessionAndOnboardingFlag() {
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("Giriş Yap").assertExists() }
        TestTenant.signUp()
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("👋 Hoş Geldiniz").assertExists() }
        TestTenant.onboarded()
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("Hoş Geldiniz 👋").assertExists() }
    }

    @Test fun signInOpensOnboardingTheFirstTime() {
        val email = TestTenant.signUp()
        // The account exists but has no onboarding flag, so a successful sign-in must lead to
        // onboarding.
        FirebaseManager.auth.signOut()
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn(email, TestTenant.PASSWORD)
            rule.onNodeWithText("👋 Hoş Geldiniz").assertExists()
            assertEquals(email, FirebaseManager.auth.currentUser?.email)
        }
    }

    @Test fun finishingOnboardingWritesTheFlagAndOpensDashboard() {
        TestTenant.signUp()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Başla").performClick()
            rule.onNodeWithText("Hoş Geldiniz 👋").assertExists()
        }
        // Read after the scenario has closed. The file name and key must be the ones the app reads
        // at start.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FireWMS_Prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("isOnboardingCompleted", false))
    }

    @Test fun signOutReturnsToLogin() {
        TestTenant.signUp()
        TestTenant.onboarded()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Çıkış").performClick()
            rule.onNodeWithText("Giriş Yap").assertExists()
            assertNull(FirebaseManager.auth.currentUser)
        }
    }

    /**
     * First a blank submit, then a wrong password. After both, the session stays empty.
     */
    @Test fun blankFieldsAndRefusedSignInShowMessages() {
        val email = TestTenant.signUp()
        FirebaseManager.auth.signOut()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Giriş Yap").performClick()
            rule.onNodeWithText("E-posta ve şifre gerekli.").assertExists()
            signIn(email, "yanlis-sifre")
            rule.onNodeWithText("Giriş başarısız", substring = true).assertExists()
            assertNull(FirebaseManager.auth.currentUser)
        }
    }
}
