/*
 * Shows pending change requests to users allowed to see them and lets them approve or reject each
 * one. onCreate builds the repositories, then resolves the current user in a coroutine and sends
 * anyone without pending-request access back to MainActivity. Only after that check is currentUser
 * assigned and the list loaded. approve, reject and loadPending all pass failure messages to
 * handleCommonApiError first, which turns a "401" into logout and a return to login.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.ChangeRequestRepository
import com.solbevan.mobile.databinding.ActivityAdminRequestsBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.PendingChangeItem
import com.solbevan.mobile.presentation.home.PendingChangeAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class AdminRequestsActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "AdminRequestsActivity"
    }

    private lateinit var binding: ActivityAdminRequestsBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var changeRequestRepository: ChangeRequestRepository
    /**
     * Assigned only after the access check in onCreate passes, so any code reading it must run
     * after that point or check isInitialized.
     */
    private lateinit var currentUser: AppUser

    /**
     * Built at construction, before currentUser exists; the approve and reject callbacks read
     * currentUser, so they depend on the list being filled only after onCreate assigns it.
     */
    private val pendingAdapter = PendingChangeAdapter(
        onApproveClick = { approve(it) },
        onRejectClick = { reject(it) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val session = SessionManager(this)
        val api = RemoteApiService()
        authRepository = AuthRepository(api, session)
        changeRequestRepository = ChangeRequestRepository(api, session)

        binding.pendingRecycler.layoutManager = LinearLayoutManager(this)
        binding.pendingRecycler.adapter = pendingAdapter

        binding.backButton.setOnClickListener { finish() }

        lifecycleScope.launch {
            // Fall back to the cached user when the refresh fails or returns nothing
            val user = try {
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (e: Exception) {
                authRepository.getCurrentUser()
            }
            // A null user (no refreshed and no cached user) is treated the same as one lacking
            // access; return@launch keeps currentUser unassigned and skips loading.
            if (user == null || !user.canAccessPendingRequests()) {
                Log.w(TAG, "Permission denied: pending requests page access")
                Toast.makeText(this@AdminRequestsActivity, getString(R.string.admin_only), Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@AdminRequestsActivity, MainActivity::class.java))
                finish()
                return@launch
            }
            currentUser = user
            // Mirrors the check that just passed, so the adapter's action buttons follow the same
            // permission as the page itself.
            pendingAdapter.allowActions = currentUser.canAccessPendingRequests()
            loadPending()
        }
    }

    override fun onResume() {
        super.onResume()
        // Avoids reading currentUser before onCreate's coroutine has assigned it; in that case the
        // coroutine performs the first load itself.
        if (::currentUser.isInitialized) {
            lifecycleScope.launch { loadPending() }
        }
    }

    private fun approve(item: PendingChangeItem) {
        // Checked again at click time so no network call is made if the user's access no longer
        // holds.
        if (!currentUser.canAccessPendingRequests()) {
            Log.w(TAG, "Permission denied: approve request ${item.requestId} without pending access")
            Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                changeRequestRepository.approve(item.requestId)
                Toast.makeText(this@AdminRequestsActivity, getString(R.string.request_approved), Toast.LENGTH_SHORT).show()
                loadPending()
            } catch (e: Exception) {
                val message = e.message.orEmpty()
                // A true result means the activity is already finishing toward login, so the
                // generic failure toast is skipped.
                if (handleCommonApiError(message)) return@launch
                Toast.makeText(this@AdminRequestsActivity, getString(R.string.operation_failed, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun reject(item: PendingChangeItem) {
        if (!currentUser.canAccessPendingRequests()) {
            Log.w(TAG, "Permission denied: reject request ${item.requestId} without pending access")
            Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                // Every rejection sends the same fixed reason text.
                changeRequestRepository.reject(item.requestId, "Refuse par admin")
                Toast.makeText(this@AdminRequestsActivity, getString(R.string.request_rejected), Toast.LENGTH_SHORT).show()
                loadPending()
            } catch (e: Exception) {
                val message = e.message.orEmpty()
                if (handleCommonApiError(message)) return@launch
                Toast.makeText(this@AdminRequestsActivity, getString(R.string.operation_failed, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun loadPending() {
        try {
            val list = changeRequestRepository.getPendingItems()
            pendingAdapter.submitList(list)
            // Cleared to an empty string when items exist, so a previous empty or forbidden
            // message does not linger.
            binding.emptyText.text = if (list.isEmpty()) getString(R.string.no_pending_requests) else ""
        } catch (e: Exception) {
            val message = e.message.orEmpty()
            if (handleCommonApiError(message)) return
            // A forbidden response replaces the list with an empty one and shows the message
            // inline instead of a toast. Since "401" is tested first, a message containing both
            // codes is handled as an expired session.
            if (message.contains("403")) {
                pendingAdapter.submitList(emptyList())
                binding.emptyText.text = getString(R.string.section_forbidden)
                return
            }
            Toast.makeText(this, getString(R.string.server_unreachable, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Matches on the exception message text: for example "HTTP 401 Unauthorized" logs out, opens
     * LoginActivity, finishes this screen and returns true; any other message returns false and
     * leaves handling to the caller.
     */
    private fun handleCommonApiError(message: String): Boolean {
        if (message.contains("401")) {
            Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return true
        }
        return false
    }
}
