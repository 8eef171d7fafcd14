/*
 * Signs a user in with email and password through Firebase Authentication and reports success
 * through a callback. The fields, the loading flag and the error text live in remembered Compose
 * state. The button checks the input first, then launches a coroutine that awaits the sign-in task
 * and either calls onLoginSuccess or shows the failure text. While the request runs, the button is
 * disabled and shows a spinner instead of its label.
 */
package com.example.edepo.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edepo.config.FirebaseManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True only from the launch of a sign-in until it finishes; it disables the button and swaps
    // its label for a spinner.
    var isLoading by remember { mutableStateOf(false) }
    // An empty value means no error line is shown; each new attempt clears it before calling
    // Firebase.
    var errorMessage by remember { mutableStateOf("") }
    // The scope is tied to this composable, so a sign-in still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("📦 eDepo", fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text("Depo hesabınızla giriş yapın", color = Color.LightGray)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-posta") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Şifre") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The error line takes space only while there is text, so the layout shifts when an error
        // appears or clears.
        if (errorMessage.isNotEmpty()) {
            Text(errorMessage, color = Color(0xFFFF5252))
        }
        Button(
            onClick = {
                if (email.isBlank() || password.isBlank()) {
                    // isBlank also catches input made only of spaces; nothing is sent to Firebase
                    // in that case, and the loading flag is never set.
                    errorMessage = "E-posta ve şifre gerekli."
                    return@Button
                }
                scope.launch {
                    isLoading = true
                    errorMessage = ""
                    try {
                        // The email is trimmed and the password is sent exactly as typed. await()
                        // suspends until the task ends and throws on failure, which lands in the
                        // catch below.
                        FirebaseManager.auth.signInWithEmailAndPassword(email.trim(), password).await()
                        onLoginSuccess()
                    } catch (e: Exception) {
                        // e.message can be null, in which case the string template prints the text
                        // null.
                        errorMessage = "Giriş başarısız: ${e.message}"
                    } finally {
                        // This runs in finally, so the button is enabled again after success,
                        // failure or cancellation.
                        isLoading = false
                    }
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            else Text("Giriş Yap", fontWeight = FontWeight.Bold)
        }
    }
}
