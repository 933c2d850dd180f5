/*
 * Shows the signed-in account's name, role and id, the API address and the app version, and lets
 * the user toggle auto refresh and check for an app update. Navigation buttons for admin screens
 * start hidden and are gated by two flags that stay false until a coroutine has loaded the current
 * user; that coroutine sends the user back to login if no user can be found. The update check
 * fetches a manifest off the main thread, compares its version with the built-in one and, when
 * newer, offers to open the download link in an external app.
 */
package com.solbevan.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solbevan.mobile.data.remote.AppUpdateService
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivitySettingsBinding
import com.solbevan.mobile.presentation.shared.AppSettingsManager
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivitySettingsBinding
    /**
     * A single update service per activity instance, shared by the check-update flow and the
     * dialog's download action.
     */
    private val updateService = AppUpdateService()
    private lateinit var appSettingsManager: AppSettingsManager
    private lateinit var authRepository: AuthRepository
    /**
     * Stays false until the user-loading coroutine finishes, so taps on the pending-requests
     * button before then are refused by its listener.
     */
    private var canAccessPendingRequests: Boolean = false
    /**
     * Checked by the permissions, users and roles listeners; any tap is ignored while it is false.
     */
    private var isAdminUser: Boolean = false
    
    companion object {
        private const val TAG = "SettingsActivity"
        private const val HARDCODED_API_BASE_URL = "https://app-server.example/api"
        private const val APP_VERSION = "13/05/2026/1"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The repository must be built here, before the coroutine below reads it, because the
        // field is lateinit and would throw if accessed first.
        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        appSettingsManager = AppSettingsManager(this)
        
        binding.backButton.setOnClickListener {
            finish()
        }

        // All four admin buttons start hidden so nothing is offered before the user's permissions
        // are known.
        binding.managePendingRequestsButton.visibility = View.GONE
        binding.managePermissionsButton.visibility = View.GONE
        binding.manageUsersButton.visibility = View.GONE
        binding.manageRolesButton.visibility = View.GONE
        
        // Show API base URL
        binding.apiBaseUrlValue.text = HARDCODED_API_BASE_URL
        
        // Show app version
        binding.appVersionValue.text = getString(R.string.settings_app_version_value, APP_VERSION)

        binding.managePendingRequestsButton.setOnClickListener {
            // Double-check permission before accessing
            if (!canAccessPendingRequests) {
                Log.w(TAG, "Permission denied: pending requests from settings")
                return@setOnClickListener
            }
            val intent = Intent(this, AdminRequestsActivity::class.java)
            startActivity(intent)
        }

        binding.managePermissionsButton.setOnClickListener {
            // Double-check permission before accessing
            if (!isAdminUser) {
                Log.w(TAG, "Permission denied: user permissions from settings")
                return@setOnClickListener
            }
            val intent = Intent(this, AdminUserPermissionsActivity::class.java)
            startActivity(intent)
        }

        binding.manageUsersButton.setOnClickListener {
            // Double-check permission before accessing
            if (!isAdminUser) {
                Log.w(TAG, "Permission denied: users from settings")
                return@setOnClickListener
            }
            val intent = Intent(this, AdminUsersActivity::class.java)
            startActivity(intent)
        }

        binding.manageRolesButton.setOnClickListener {
            // Double-check permission before accessing
            if (!isAdminUser) {
                Log.w(TAG, "Permission denied: roles from settings")
                return@setOnClickListener
            }
            val intent = Intent(this, AdminRolesActivity::class.java)
            startActivity(intent)
        }


        // Tries to refresh the user from the server first; if the refresh returns null or throws,
        // the locally stored user is used instead, so an offline device still shows the cached
        // account.
        lifecycleScope.launch {
            val authenticatedUser = try {
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (_: Exception) {
                authRepository.getCurrentUser()
            }

            // With no user at all, the session is cleared and login is shown; returning here keeps
            // the code below from writing to a finishing activity.
            if (authenticatedUser == null) {
                authRepository.logout()
                val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
                return@launch
            }

            // Display user information
            val roleLabel = when (authenticatedUser.role) {
                "ADMIN" -> getString(R.string.role_admin)
                "TECHNICIAN" -> getString(R.string.role_technician)
                else -> authenticatedUser.role
            }

            // The flags are assigned before the visibility changes, so a visible button's listener
            // already sees the matching flag.
            isAdminUser = false
            canAccessPendingRequests = authenticatedUser.canAccessPendingRequests()
            binding.accountNameValue.text = authenticatedUser.fullName
            binding.accountRoleValue.text = roleLabel
            binding.accountIdValue.text = authenticatedUser.id.toString()
            
            // Configure button visibility based on permissions
            binding.managePendingRequestsButton.visibility =
                if (canAccessPendingRequests) View.VISIBLE else View.GONE
            binding.managePermissionsButton.visibility = View.GONE
            binding.manageUsersButton.visibility = View.GONE
            binding.manageRolesButton.visibility = View.GONE
        }
        
        // Auto refresh toggle
        binding.autoRefreshSwitch.isChecked = appSettingsManager.isAutoRefreshEnabled
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not write it back; after that each toggle is saved at once.
        binding.autoRefreshSwitch.setOnCheckedChangeListener { _, isChecked ->
            appSettingsManager.isAutoRefreshEnabled = isChecked
        }
        
        // Check for updates button
        binding.checkUpdateButton.setOnClickListener {
            // Disabled while a check runs so repeated taps cannot start overlapping network
            // requests.
            binding.checkUpdateButton.isEnabled = false
            binding.updateStatusText.text = getString(R.string.settings_update_checking)
            
            lifecycleScope.launch {
                try {
                    // The manifest fetch runs on the IO dispatcher; the rest of the block resumes
                    // on the main thread, where the views may be touched.
                    val latest = withContext(Dispatchers.IO) {
                        updateService.fetchLatestManifest()
                    }
                    // Only a server version the service judges newer opens the dialog; otherwise
                    // the status shows the current version and the finally block re-enables the
                    // button.
                    val isNewer = updateService.isServerVersionNewer(latest.version, APP_VERSION)
                    if (!isNewer) {
                        binding.updateStatusText.text = getString(R.string.settings_update_up_to_date, APP_VERSION)
                        return@launch
                    }

                    // Blank release notes become "-" so the formatted message never has an empty
                    // slot.
                    val notes = latest.releaseNotes.ifBlank { "-" }
                    val dialogMessage = getString(
                        R.string.settings_update_available_message,
                        APP_VERSION,
                        latest.version,
                        notes
                    )

                    // show() returns at once, so the outer finally re-enables the button while the
                    // dialog is still open; the positive action disables it again on its own.
                    MaterialAlertDialogBuilder(this@SettingsActivity)
                        .setTitle(R.string.settings_update_available_title)
                        .setMessage(dialogMessage)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.settings_check_update_button) { _, _ ->
                            lifecycleScope.launch {
                                try {
                                    // A separate coroutine is needed because the dialog callback
                                    // runs after the outer coroutine has already ended.
                                    binding.checkUpdateButton.isEnabled = false
                                    binding.updateStatusText.text = getString(R.string.settings_update_opening_download)
                                    // External browser download
                                    val downloadUrl = latest.apk.url.ifBlank {
                                        "https://app-server.example/updates/apk/App_latest.apk"
                                    }
                                    // A blank APK URL in the manifest falls back to a fixed
                                    // download address.
                                    openExternalDownload(downloadUrl)
                                } catch (e: Exception) {
                                    // Catches failures from opening the link, such as no installed
                                    // app being able to handle it.
                                    binding.updateStatusText.text = getString(
                                        R.string.settings_update_failed,
                                        e.message ?: "-"
                                    )
                                } finally {
                                    binding.checkUpdateButton.isEnabled = true
                                }
                            }
                        }
                        .show()
                } catch (e: Exception) {
                    // Any exception from the fetch or the version comparison is shown with its
                    // message, or "-" when the message is null.
                    binding.updateStatusText.text = getString(
                        R.string.settings_update_failed,
                        e.message ?: "-"
                    )
                } finally {
                    if (!binding.checkUpdateButton.isEnabled) {
                        binding.checkUpdateButton.isEnabled = true
                    }
                }
            }
        }
    }
    
    /**
     * Hands the URL to whichever app handles ACTION_VIEW; the hint text is set only if
     * startActivity returns without throwing, otherwise the caller's catch reports the error.
     */
    private fun openExternalDownload(downloadUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
        startActivity(intent)
        binding.updateStatusText.text = getString(R.string.settings_update_install_external_hint)
    }

}
