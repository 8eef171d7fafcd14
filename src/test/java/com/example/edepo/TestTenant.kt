package com.example.edepo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.edepo.config.FirebaseManager
import java.util.UUID

/** A fresh account per test, made through the Auth stand-in, and its tenant's documents. */
object TestTenant {
    const val PASSWORD = "depo-sifre-1"

    /** Makes and signs in a new account (as the web panel does); returns its e-mail. */
    fun signUp(): String {
        val email = "depo-${UUID.randomUUID()}@test.example"
        FirebaseManager.auth.createUserWithEmailAndPassword(email, PASSWORD)
        return email
    }

    fun tenant() = FirebaseManager.firestore.collection("tenants").document(FirebaseManager.auth.currentUser!!.uid)

    /** The test's own profile: a pro plan without an end passes the plan check. */
    fun openPlan() {
        tenant().collection("profile").document("info").set(mapOf("plan" to "pro"))
    }

    fun onboarded() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FireWMS_Prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("isOnboardingCompleted", true).commit()
    }
}
