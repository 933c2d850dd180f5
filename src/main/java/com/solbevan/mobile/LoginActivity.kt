/*
 * Shows the login form. On submit it checks the server, signs in through AuthRepository and opens
 * MainActivity on success. The repository is built once in onCreate from a new SessionManager and
 * RemoteApiService. Each click runs its network calls in lifecycleScope.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivityLoginBinding
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)

        binding.loginButton.setOnClickListener {
            // Both fields are trimmed, so input made only of spaces counts as empty and is
            // rejected below.
            val username = binding.usernameInput.text?.toString().orEmpty().trim()
            val password = binding.passwordInput.text?.toString().orEmpty().trim()

            if (username.isBlank() || password.isBlank()) {
                Toast.makeText(this, getString(R.string.login_fill_fields), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            lifecycleScope.launch {
                // The button stays disabled for the whole request so repeated taps cannot start
                // parallel logins. Every failure path turns it back on.
                binding.loginButton.isEnabled = false
                try {
                    // Any exception here, before login is even tried, goes to the catch and shows
                    // the server-unreachable message.
                    authRepository.checkHealth()
                    val profile = authRepository.login(username, password)
                    // A null profile is treated as invalid credentials and gets a short toast
                    // rather than the error path.
                    if (profile == null) {
                        Toast.makeText(this@LoginActivity, getString(R.string.login_invalid), Toast.LENGTH_SHORT).show()
                        binding.loginButton.isEnabled = true
                        return@launch
                    }

                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing removes the login screen, so Back from MainActivity does not
                    // return here.
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.server_unreachable, e.message ?: "-"),
                        Toast.LENGTH_LONG,
                    ).show()
                    binding.loginButton.isEnabled = true
                }
            }
        }
    }
}
