/*
 * Shows audit statistics for the signed-in session. onCreate builds the session manager, API
 * service and both repositories by hand, passes them to an AuditViewModel through the nested
 * Factory, subscribes to its state and event flows, and only then calls initialize. Each state
 * emission redraws the whole screen: status flags, the two filter fields, and five list sections
 * rebuilt from scratch. One-off events either show a toast or, when the session has expired, log
 * out and replace this screen with the login screen.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuditRepository
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivityAuditBinding
import com.solbevan.mobile.databinding.ItemAuditKpiBinding
import com.solbevan.mobile.databinding.ItemAuditRowBinding
import com.solbevan.mobile.domain.model.AuditDailyItem
import com.solbevan.mobile.domain.model.AuditEventItem
import com.solbevan.mobile.domain.model.AuditTopActionItem
import com.solbevan.mobile.domain.model.AuditTopUserItem
import com.solbevan.mobile.presentation.audit.AuditUiEvent
import com.solbevan.mobile.presentation.audit.AuditUiState
import com.solbevan.mobile.presentation.audit.AuditViewModel
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class AuditActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAuditBinding
    private lateinit var viewModel: AuditViewModel
    private lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAuditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both repositories get the same RemoteApiService and SessionManager instances, so they
        // share one session.
        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        val auditRepository = AuditRepository(remoteApiService, sessionManager)

        // ViewModelProvider hands back the existing AuditViewModel when the activity is recreated,
        // so the Factory and the repositories passed to it are used only the first time for this
        // owner.
        viewModel = ViewModelProvider(this, Factory(authRepository, auditRepository))
            .get(AuditViewModel::class.java)

        setupUi()
        observeState()
        observeEvents()

        // Runs on every onCreate, rotations included, and only after both collectors are
        // registered.
        viewModel.initialize()
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener { finish() }
        binding.refreshButton.setOnClickListener { viewModel.reload() }
        binding.retryButton.setOnClickListener { viewModel.reload() }
        // Raw field text goes to the ViewModel unparsed, and an empty field arrives as an empty
        // string because of orEmpty.
        binding.applyFiltersButton.setOnClickListener {
            viewModel.applyFilters(
                binding.daysInputEditText.text?.toString().orEmpty(),
                binding.limitInputEditText.text?.toString().orEmpty()
            )
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarts when it
            // is started again, so no rendering happens while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    render(state)
                }
            }
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        AuditUiEvent.SessionExpired -> {
                            Toast.makeText(this@AuditActivity, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                            // Logout runs before the login screen starts, and finish removes this
                            // screen so Back cannot return to it.
                            authRepository.logout()
                            startActivity(Intent(this@AuditActivity, LoginActivity::class.java))
                            finish()
                        }

                        is AuditUiEvent.ToastMessage -> {
                            Toast.makeText(this@AuditActivity, event.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    private fun render(state: AuditUiState) {
        binding.loadingProgress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        binding.refreshingText.visibility = if (state.isRefreshing) View.VISIBLE else View.GONE

        // A blank message counts as no error, so the card shows only for a non-blank errorMessage.
        binding.errorCard.visibility = if (!state.errorMessage.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.errorText.text = state.errorMessage.orEmpty()

        binding.accessDeniedText.visibility = if (state.accessDenied) View.VISIBLE else View.GONE

        // The fields are overwritten from state on every render. For example, if the user types 7
        // while selectedDays is still 30, any emission before Apply puts 30 back.
        setTextIfChanged(binding.daysInputEditText, state.selectedDays.toString())
        setTextIfChanged(binding.limitInputEditText, state.selectedLimit.toString())

        // isRefreshing is not part of this test, so existing content stays visible during a
        // refresh. Only loading, denied access or an error hides it.
        val showContent = !state.isLoading && !state.accessDenied && state.errorMessage.isNullOrBlank()
        binding.contentContainer.visibility = if (showContent) View.VISIBLE else View.GONE

        val empty = state.emptyMessage
        // The empty message is never shown while the content container is hidden, even if
        // emptyMessage is set.
        binding.emptyText.visibility = if (showContent && !empty.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.emptyText.text = empty.orEmpty()

        // The sections are rebuilt even when contentContainer is hidden, so they are already
        // filled when it becomes visible.
        renderKpis(state)
        renderDaily(state.daily)
        renderTopActions(state.topActions)
        renderTopUsers(state.topUsers)
        renderEvents(state.recentEvents)
    }

    private fun renderKpis(state: AuditUiState) {
        // Every render clears the container and inflates a fresh view per KPI, so the cost grows
        // with the number of items on each emission.
        binding.kpiContainer.removeAllViews()

        if (state.kpis.isEmpty()) {
            binding.kpiEmptyText.visibility = View.VISIBLE
            return
        }

        binding.kpiEmptyText.visibility = View.GONE
        state.kpis.forEach { kpi ->
            val item = ItemAuditKpiBinding.inflate(layoutInflater, binding.kpiContainer, false)
            // Blank labels and values show as "-" rather than an empty cell.
            item.kpiLabelText.text = kpi.label.ifBlank { "-" }
            item.kpiValueText.text = kpi.value.ifBlank { "-" }
            binding.kpiContainer.addView(item.root)
        }
    }

    private fun renderTopActions(items: List<AuditTopActionItem>) {
        binding.topActionsContainer.removeAllViews()

        if (items.isEmpty()) {
            binding.topActionsEmptyText.visibility = View.VISIBLE
            return
        }

        binding.topActionsEmptyText.visibility = View.GONE
        items.forEach { row ->
            val item = ItemAuditRowBinding.inflate(layoutInflater, binding.topActionsContainer, false)
            item.rowTitleText.text = row.action.ifBlank { "-" }
            // The subtitle format receives the count and then lastAt, in that order, with a blank
            // lastAt shown as "-".
            item.rowSubtitleText.text = getString(
                R.string.audit_action_row_subtitle,
                row.count,
                row.lastAt.ifBlank { "-" }
            )
            binding.topActionsContainer.addView(item.root)
        }
    }

    private fun renderTopUsers(items: List<AuditTopUserItem>) {
        binding.topUsersContainer.removeAllViews()

        if (items.isEmpty()) {
            binding.topUsersEmptyText.visibility = View.VISIBLE
            return
        }

        binding.topUsersEmptyText.visibility = View.GONE
        items.forEach { row ->
            val item = ItemAuditRowBinding.inflate(layoutInflater, binding.topUsersContainer, false)
            item.rowTitleText.text = row.user.ifBlank { "-" }
            item.rowSubtitleText.text = getString(
                R.string.audit_user_row_subtitle,
                row.count,
                row.lastAt.ifBlank { "-" }
            )
            binding.topUsersContainer.addView(item.root)
        }
    }

    private fun renderEvents(items: List<AuditEventItem>) {
        binding.recentEventsContainer.removeAllViews()

        if (items.isEmpty()) {
            binding.recentEventsEmptyText.visibility = View.VISIBLE
            return
        }

        binding.recentEventsEmptyText.visibility = View.GONE
        items.forEach { row ->
            val item = ItemAuditRowBinding.inflate(layoutInflater, binding.recentEventsContainer, false)
            item.rowTitleText.text = getString(
                R.string.audit_event_row_title,
                row.action.ifBlank { "-" },
                row.user.ifBlank { "-" }
            )
            // Six arguments fill the format in this order: timestamp, status, http, duration,
            // ipAddress, details. Each blank one becomes "-".
            item.rowSubtitleText.text = getString(
                R.string.audit_event_row_subtitle,
                row.timestamp.ifBlank { "-" },
                row.status.ifBlank { "-" },
                row.http.ifBlank { "-" },
                row.duration.ifBlank { "-" },
                row.ipAddress.ifBlank { "-" },
                row.details.ifBlank { "-" }
            )
            binding.recentEventsContainer.addView(item.root)
        }
    }

    private fun renderDaily(items: List<AuditDailyItem>) {
        binding.dailyContainer.removeAllViews()

        if (items.isEmpty()) {
            binding.dailyEmptyText.visibility = View.VISIBLE
            return
        }

        binding.dailyEmptyText.visibility = View.GONE
        items.forEach { row ->
            val item = ItemAuditRowBinding.inflate(layoutInflater, binding.dailyContainer, false)
            item.rowTitleText.text = row.day.ifBlank { "-" }
            // Only the event count goes into the daily subtitle, and the day itself is the title.
            item.rowSubtitleText.text = getString(R.string.audit_daily_row_subtitle, row.events)
            binding.dailyContainer.addView(item.root)
        }
    }

    // Avoids resetting the text (and cursor) while the user is typing the same value.
    private fun setTextIfChanged(editText: com.google.android.material.textfield.TextInputEditText, value: String) {
        // For example, with the field showing "30" and value "30", nothing changes and the cursor
        // stays where it is. With "3" against "30", the text is replaced and the cursor moves to
        // index 2, the end.
        if (editText.text?.toString().orEmpty() != value) {
            editText.setText(value)
            editText.setSelection(value.length)
        }
    }

    private class Factory(
        private val authRepository: AuthRepository,
        private val repository: AuditRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only AuditViewModel or a supertype of it is accepted, and any other requested class
            // throws.
            if (modelClass.isAssignableFrom(AuditViewModel::class.java)) {
                return AuditViewModel(authRepository, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
