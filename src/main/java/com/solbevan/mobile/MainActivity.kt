package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivityMainBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.launch

/**
 * Home screen: who is signed in, logout, and one tile per module the user may open. Tiles stay
 * hidden (as the layout declares them) until their module is joined here.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        authRepository = AuthRepository(RemoteApiService(), SessionManager(this))
        val user = authRepository.getCurrentUser()
        if (user == null) {
            openLogin()
            return
        }
        render(user)
        binding.logoutButton.setOnClickListener {
            authRepository.logout()
            openLogin()
        }

        // The stored user is shown at once; the backend's copy replaces it when it answers. A
        // 401 means the session is over; any other failure keeps the stored user.
        lifecycleScope.launch {
            try {
                authRepository.refreshCurrentUser()?.let(::render)
            } catch (e: ApiHttpException) {
                if (e.statusCode == 401) {
                    authRepository.logout()
                    openLogin()
                }
            } catch (e: Exception) {
                AppDebugLogger.w("MainActivity", "user refresh failed", e)
            }
        }
    }

    private fun render(user: AppUser) {
        binding.userInfoText.text = "${user.fullName} · ${user.role}"
    }

    private fun openLogin() {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
