// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, a sign-in service that
// is not served here): a plain in-memory account list with only the members this app calls. An
// account exists only once createUserWithEmailAndPassword has made it (the web panel's part); it
// holds no data of its own. Results are real play-services Tasks, complete when returned.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /** Makes an account with a fresh uid and signs it in, as Firebase does. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email in accounts) {
            return Tasks.forException(FirebaseException("The email address is already in use by another account."))
        }
        accounts[email] = Account(FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email), password)
        return signInWithEmailAndPassword(email, password)
    }

    /** Succeeds only for an existing account with its own password. */
    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]?.takeIf { it.password == password }
            ?: return Tasks.forException(FirebaseException("The email address or password is incorrect."))
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        fun getInstance() = shared
    }
}
