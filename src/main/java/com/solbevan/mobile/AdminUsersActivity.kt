/*
 * Lets an admin list, edit, create, re-password and delete user accounts, with each change sent
 * through the repositories and followed by a reload of roles and users. onCreate first calls
 * closeBecauseManagedOnWeb and returns when it reports true; otherwise it wires the buttons,
 * confirms the signed-in user is an admin and then calls loadData. The state shared by every
 * action is users, the loaded list; selectedUser, the account shown in the edit form; roleValues,
 * which feeds both role spinners; and currentAdminUserId, which stops admins from deleting their
 * own account. The selected user id and create-role choice survive recreation through the saved
 * Bundle and are cleared after the first successful load.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AdminRoleRepository
import com.solbevan.mobile.data.repository.AdminUserRepository
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivityAdminUsersBinding
import com.solbevan.mobile.domain.model.AdminUserAccount
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch
import java.util.Locale

class AdminUsersActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAdminUsersBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var userRepository: AdminUserRepository
    private lateinit var roleRepository: AdminRoleRepository

    private var users: List<AdminUserAccount> = emptyList()
    private var selectedUser: AdminUserAccount? = null
    /**
     * Stays -1 until the admin check in onCreate sets it from the signed-in user.
     */
    private var currentAdminUserId: Long = -1L
    /**
     * Set only from the saved Bundle, and used by loadData as the fallback selection until a load
     * succeeds.
     */
    private var restoredSelectedUserId: Long? = null
    private var restoredCreateRole: String? = null
    /**
     * Built-in role list, kept whenever the server returns no usable roles.
     */
    private var roleValues: List<String> = listOf("ADMIN", "TECHNICIAN")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (closeBecauseManagedOnWeb()) return
        // getLong returns 0 for a missing key, so takeIf turns both an absent and a non-positive
        // id into null.
        restoredSelectedUserId = savedInstanceState?.getLong(STATE_SELECTED_USER_ID)?.takeIf { it > 0L }
        restoredCreateRole = savedInstanceState?.getString(STATE_CREATE_ROLE)

        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        userRepository = AdminUserRepository(apiService, sessionManager)
        roleRepository = AdminRoleRepository(apiService, sessionManager)

        binding.backButton.setOnClickListener { finish() }
        binding.reloadUsersButton.setOnClickListener { loadData() }
        binding.saveUserButton.setOnClickListener { saveSelectedUser() }
        binding.changePasswordButton.setOnClickListener { changeSelectedUserPassword() }
        binding.deleteUserButton.setOnClickListener { confirmDeleteSelectedUser() }
        binding.createUserButton.setOnClickListener { createUser() }

        binding.existingUserSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrNull ignores positions beyond the current list, for example while the
                // adapter is being replaced.
                val user = users.getOrNull(position) ?: return
                selectedUser = user
                bindSelectedUser(user)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        lifecycleScope.launch {
            val user = try {
                // A null from the refresh falls back to the cached user, and so does a failed
                // refresh, so an offline admin can still open the screen.
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (_: Exception) {
                authRepository.getCurrentUser()
            }
            if (user == null || !user.isAdmin()) {
                Log.w(TAG, "Permission denied: non-admin tried to open admin users")
                Toast.makeText(this@AdminUsersActivity, getString(R.string.admin_only), Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@AdminUsersActivity, MainActivity::class.java))
                finish()
                return@launch
            }
            currentAdminUserId = user.id
            // Passes the id restored from the Bundle so the same user is selected after
            // recreation.
            loadData(restoredSelectedUserId)
        }
    }

    // User administration is handled on the web, so this screen always closes itself.
    private fun closeBecauseManagedOnWeb(): Boolean {
        Toast.makeText(this, getString(R.string.settings_permissions_managed_on_web), Toast.LENGTH_LONG).show()
        finish()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only positive ids are stored, which matches the takeIf check on restore.
        val selectedId = selectedUser?.id ?: -1L
        if (selectedId > 0L) {
            outState.putLong(STATE_SELECTED_USER_ID, selectedId)
        }
        // Stores an empty string when nothing is selected; bindRoleSpinners then finds "" missing
        // from roleValues and uses its default.
        outState.putString(STATE_CREATE_ROLE, binding.createRoleSpinner.selectedItem?.toString().orEmpty())
    }

    /**
     * The default is read at call time, so the reload button keeps the user currently shown.
     */
    private fun loadData(preferUserId: Long? = selectedUser?.id) {
        lifecycleScope.launch {
            try {
                // Roles are bound before users so that bindSelectedUser can find the user's role
                // in the new roleValues.
                loadRoles()
                loadUsers(preferUserId ?: restoredSelectedUserId)
                // The restored values are cleared only on success, so after a failed load they are
                // still used on the next attempt.
                restoredSelectedUserId = null
                restoredCreateRole = null
            } catch (e: Exception) {
                Toast.makeText(this@AdminUsersActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun loadRoles() {
        // Trims, drops empty names, removes exact duplicates and sorts case-insensitively; for
        // example [" TECHNICIAN", "", "ADMIN"] gives ["ADMIN", "TECHNICIAN"].
        val roles = roleRepository.getAll()
            .map { it.role.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedBy { it.uppercase(Locale.ROOT) }
        if (roles.isNotEmpty()) {
            roleValues = roles
        }
        bindRoleSpinners()
    }

    private suspend fun loadUsers(preferUserId: Long?) {
        // Sorted by lowercase full name so the spinner order does not depend on capitalisation.
        users = userRepository.getAll().sortedBy { it.fullName.lowercase(Locale.ROOT) }
        // With no users, the edit actions are disabled and selectedUser keeps whatever it held
        // before.
        if (users.isEmpty()) {
            binding.headerText.text = getString(R.string.admin_users_empty)
            binding.selectedUserText.text = getString(R.string.admin_users_none_selected)
            binding.saveUserButton.isEnabled = false
            binding.changePasswordButton.isEnabled = false
            binding.deleteUserButton.isEnabled = false
            return
        }
        binding.headerText.text = getString(R.string.admin_users_loaded, users.size)
        binding.saveUserButton.isEnabled = true
        binding.changePasswordButton.isEnabled = true
        binding.deleteUserButton.isEnabled = true

        binding.existingUserSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            users.map { "${it.fullName} (${it.username}) - ${it.role}" }
        )
        // indexOfFirst returns -1 when preferUserId is null or no longer in the list, and
        // coerceAtLeast turns that into 0, the first user.
        val idx = users.indexOfFirst { preferUserId != null && it.id == preferUserId }.coerceAtLeast(0)
        binding.existingUserSpinner.setSelection(idx)
        // Binds directly instead of waiting for the spinner callback, so the form is filled at
        // once.
        bindSelectedUser(users[idx])
    }

    private fun bindRoleSpinners() {
        // A restored role wins over the spinner's current item, because the new adapter set below
        // resets the selection.
        val selectedBeforeRefresh = restoredCreateRole
            ?: binding.createRoleSpinner.selectedItem?.toString().orEmpty().takeIf { it.isNotBlank() }

        val roleAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, roleValues)
        binding.editRoleSpinner.adapter = roleAdapter
        // Both spinners share one adapter, so their entries are always the same roleValues list.
        binding.createRoleSpinner.adapter = roleAdapter

        // Keeps the earlier choice only if it still exists; otherwise TECHNICIAN is preferred,
        // then the first role, and with an empty list the selection is left alone.
        val preferredCreateRole = selectedBeforeRefresh?.takeIf { it in roleValues }
            ?: when {
                roleValues.contains("TECHNICIAN") -> "TECHNICIAN"
                roleValues.isNotEmpty() -> roleValues.first()
                else -> null
            }
        preferredCreateRole?.let {
            binding.createRoleSpinner.setSelection(roleValues.indexOf(it))
        }
    }

    private fun bindSelectedUser(item: AdminUserAccount) {
        // Also set here because loadUsers calls this without going through the spinner listener.
        selectedUser = item
        binding.selectedUserText.text = getString(
            R.string.admin_users_selected,
            item.fullName,
            item.username,
            item.role
        )
        binding.editFullNameInput.setText(item.fullName)
        binding.editEmailInput.setText(item.email)
        // A role missing from roleValues shows index 0, and that first role is what save then
        // reads from the spinner.
        binding.editRoleSpinner.setSelection(roleValues.indexOf(item.role).coerceAtLeast(0))
        binding.newPasswordInput.setText("")
        // The account of the signed-in admin cannot be deleted, and confirmDeleteSelectedUser
        // checks this again.
        binding.deleteUserButton.isEnabled = item.id != currentAdminUserId
    }

    private fun saveSelectedUser() {
        val user = selectedUser ?: return
        val fullName = binding.editFullNameInput.text?.toString().orEmpty().trim()
        val email = binding.editEmailInput.text?.toString().orEmpty().trim()
        val role = binding.editRoleSpinner.selectedItem?.toString().orEmpty().trim()
        // The checks run in this order: name and role, then a non-empty email, then the email
        // format, and each failure stops with its own message.
        if (fullName.isBlank() || role.isBlank()) {
            Toast.makeText(this, getString(R.string.login_fill_fields), Toast.LENGTH_SHORT).show()
            return
        }
        if (email.isBlank()) {
            Toast.makeText(this, getString(R.string.admin_users_email_required), Toast.LENGTH_SHORT).show()
            return
        }
        if (!isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.admin_users_email_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val updated = userRepository.update(
                    userId = user.id,
                    fullName = fullName,
                    email = email,
                    role = role
                )
                Toast.makeText(this@AdminUsersActivity, getString(R.string.admin_users_saved), Toast.LENGTH_SHORT).show()
                // Reloads and keeps the edited account selected by the id the server returned.
                loadData(preferUserId = updated.id)
            } catch (e: Exception) {
                Toast.makeText(this@AdminUsersActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun changeSelectedUserPassword() {
        val user = selectedUser ?: return
        // Not trimmed, so spaces count toward the four-character minimum.
        val newPassword = binding.newPasswordInput.text?.toString().orEmpty()
        if (newPassword.length < 4) {
            Toast.makeText(this, getString(R.string.admin_users_password_too_short), Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                userRepository.resetPassword(userId = user.id, newPassword = newPassword)
                // The field is cleared only after the server accepts the new password, so a failed
                // request keeps the typed value.
                binding.newPasswordInput.setText("")
                Toast.makeText(this@AdminUsersActivity, getString(R.string.admin_users_password_saved), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@AdminUsersActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun createUser() {
        // Lowercased before the pattern check, so "John.Doe" is accepted as "john.doe".
        val username = binding.createUsernameInput.text?.toString().orEmpty().trim().lowercase(Locale.ROOT)
        val fullName = binding.createFullNameInput.text?.toString().orEmpty().trim()
        val email = binding.createEmailInput.text?.toString().orEmpty().trim()
        val password = binding.createPasswordInput.text?.toString().orEmpty()
        val role = binding.createRoleSpinner.selectedItem?.toString().orEmpty().trim()

        // isBlank rejects a password of only spaces before the length check is reached.
        if (username.isBlank() || fullName.isBlank() || email.isBlank() || password.isBlank() || role.isBlank()) {
            Toast.makeText(this, getString(R.string.login_fill_fields), Toast.LENGTH_SHORT).show()
            return
        }
        if (password.length < 4) {
            Toast.makeText(this, getString(R.string.admin_users_password_too_short), Toast.LENGTH_SHORT).show()
            return
        }
        if (!isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.admin_users_email_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        if (!USERNAME_PATTERN.matches(username)) {
            Toast.makeText(this, getString(R.string.admin_users_username_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val created = userRepository.create(
                    username = username,
                    password = password,
                    fullName = fullName,
                    email = email,
                    role = role
                )
                binding.createUsernameInput.setText("")
                binding.createFullNameInput.setText("")
                binding.createEmailInput.setText("")
                binding.createPasswordInput.setText("")
                // Puts the create-role spinner back on the default, using the same rule as
                // bindRoleSpinners; the reload below keeps that choice.
                val preferredCreateRole = if (roleValues.contains("TECHNICIAN")) {
                    "TECHNICIAN"
                } else {
                    roleValues.firstOrNull()
                }
                preferredCreateRole?.let {
                    binding.createRoleSpinner.setSelection(roleValues.indexOf(it))
                }
                Toast.makeText(this@AdminUsersActivity, getString(R.string.admin_users_created), Toast.LENGTH_SHORT).show()
                // Reloads and selects the new account by its returned id.
                loadData(preferUserId = created.id)
            } catch (e: Exception) {
                Toast.makeText(this@AdminUsersActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun confirmDeleteSelectedUser() {
        val user = selectedUser ?: return
        if (user.id == currentAdminUserId) {
            Toast.makeText(this, getString(R.string.admin_users_delete_self_forbidden), Toast.LENGTH_SHORT).show()
            return
        }

        // The dialog captures this user, so the delete targets the account that was confirmed even
        // if the selection changes meanwhile.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.admin_users_delete_confirm_title)
            .setMessage(getString(R.string.admin_users_delete_confirm_message, user.fullName, user.username))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.admin_users_delete_button) { _, _ ->
                deleteSelectedUser(user)
            }
            .show()
    }

    private fun deleteSelectedUser(user: AdminUserAccount) {
        lifecycleScope.launch {
            try {
                userRepository.delete(user.id)
                Toast.makeText(this@AdminUsersActivity, getString(R.string.admin_users_deleted), Toast.LENGTH_SHORT).show()
                // An explicit null overrides the default selectedUser?.id, so the reload falls
                // back to the first user in the list.
                loadData(preferUserId = null)
            } catch (e: Exception) {
                Toast.makeText(this@AdminUsersActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun isValidEmail(value: String): Boolean {
        return EMAIL_PATTERN.matches(value.trim())
    }

    companion object {
        private const val TAG = "AdminUsersActivity"
        private const val STATE_SELECTED_USER_ID = "state_selected_user_id"
        private const val STATE_CREATE_ROLE = "state_create_role"
        /**
         * Allows 3 to 40 lowercase letters, digits, dots, underscores or hyphens.
         */
        private val USERNAME_PATTERN = Regex("^[a-z0-9._-]{3,40}$")
        private val EMAIL_PATTERN = Regex("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", RegexOption.IGNORE_CASE)
    }
}
