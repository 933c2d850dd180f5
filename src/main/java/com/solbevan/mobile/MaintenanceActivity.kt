/*
 * Shows a maintenance screen that builds its own repositories and view model in onCreate, then
 * wires the buttons, pull-to-refresh and two lists to view-model calls. Data flows one way: clicks
 * and adapter callbacks go to the view model, and each value of its uiState flow is passed to
 * render, which redraws every view from the full state. One-off events arrive on a separate flow
 * and show toasts, log out to the login screen, or close this screen. Both flows are collected
 * only while the activity is at least STARTED.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.MaintenanceRepository
import com.solbevan.mobile.databinding.ActivityMaintenanceBinding
import com.solbevan.mobile.presentation.maintenance.MaintenanceManualPolicy
import com.solbevan.mobile.presentation.maintenance.MaintenanceRunsAdapter
import com.solbevan.mobile.presentation.maintenance.MaintenanceUiEvent
import com.solbevan.mobile.presentation.maintenance.MaintenanceUiState
import com.solbevan.mobile.presentation.maintenance.MaintenanceViewModel
import com.solbevan.mobile.presentation.maintenance.ManualTableColumn
import com.solbevan.mobile.presentation.maintenance.ManualTechnicianCardAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class MaintenanceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMaintenanceBinding

    /**
     * Assigned in onCreate and readable from outside; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: MaintenanceViewModel
        private set

    lateinit var authRepository: AuthRepository
        private set

    /**
     * Built when the activity is constructed, but its lambdas read viewModel only when invoked, so
     * they work once onCreate has assigned it. Row callbacks pass the row index and column to the
     * view model.
     */
    private val manualAdapter = ManualTechnicianCardAdapter(
        onBooleanChanged = { index, column, checked ->
            viewModel.onManualBooleanChanged(index, column, checked)
        },
        onTextChanged = { index, column, value ->
            viewModel.onManualTextChanged(index, column, value)
        },
        onRemove = { index ->
            viewModel.removeManualRow(index)
        }
    )

    private val runsAdapter = MaintenanceRunsAdapter { run ->
        viewModel.selectRun(run)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMaintenanceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A single SessionManager and RemoteApiService instance is shared by both repositories, so
        // they work from the same session and client.
        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(
            api = remoteApiService,
            sessionManager = sessionManager
        )

        val factory = MaintenanceViewModelFactory(
            authRepository = authRepository,
            maintenanceRepository = MaintenanceRepository(
                api = remoteApiService,
                sessionManager = sessionManager
            )
        )

        // The provider is scoped to this activity, so after a configuration change it returns the
        // retained view model and the factory is not used again.
        viewModel = ViewModelProvider(this, factory)[MaintenanceViewModel::class.java]

        setupUi()
        observeState()
        observeEvents()

        // Runs on every onCreate, including recreation when the retained view model is returned.
        viewModel.initialize()
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener { finish() }
        binding.retryButton.setOnClickListener { viewModel.reload() }
        binding.runNowButton.setOnClickListener { viewModel.runNow() }
        binding.syncBinsaButton.setOnClickListener { viewModel.syncBinsa() }
        binding.refreshLayout.setOnRefreshListener { viewModel.reload() }

        binding.manualRecycler.layoutManager = LinearLayoutManager(this)
        binding.manualRecycler.adapter = manualAdapter
        (binding.manualRecycler.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        binding.runsRecycler.layoutManager = LinearLayoutManager(this)
        binding.runsRecycler.adapter = runsAdapter
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarted when it starts again,
            // so render never touches views while the screen is stopped.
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
                        is MaintenanceUiEvent.ToastMessage -> {
                            Toast.makeText(this@MaintenanceActivity, event.message, Toast.LENGTH_SHORT).show()
                        }

                        is MaintenanceUiEvent.SessionExpired -> {
                            Toast.makeText(
                                this@MaintenanceActivity,
                                getString(R.string.session_expired),
                                Toast.LENGTH_LONG
                            ).show()
                            // Logs out before opening the login screen. finish then removes this
                            // screen, so Back does not return to it.
                            authRepository.logout()
                            startActivity(Intent(this@MaintenanceActivity, LoginActivity::class.java))
                            finish()
                        }

                        is MaintenanceUiEvent.Forbidden -> {
                            Toast.makeText(
                                this@MaintenanceActivity,
                                getString(R.string.section_forbidden),
                                Toast.LENGTH_LONG
                            ).show()
                            // Unlike session expiry, access denial only closes this screen and
                            // keeps the session.
                            finish()
                        }
                    }
                }
            }
        }
    }

    fun render(state: MaintenanceUiState) {
        binding.loadingProgress.isVisible = state.isLoading
        binding.refreshLayout.isRefreshing = state.isRefreshing

        // Content stays hidden while loading even when the module is visible. The error card is
        // set on its own, so it can show beside the content.
        binding.contentContainer.isVisible = state.moduleVisible && !state.isLoading
        // A null, empty or whitespace-only message hides the card.
        binding.errorCard.isVisible = state.errorMessage.isNullOrBlank().not()
        binding.errorText.text = state.errorMessage.orEmpty()

        binding.descriptionText.text = state.description
        binding.manualCard.isVisible = state.manualSectionVisible
        binding.configCard.isVisible = state.configSectionVisible
        binding.runCard.isVisible = state.runSectionVisible
        binding.runsCard.isVisible = state.runsSectionVisible

        // Visibility depends only on canRunNow. For example, canRunNow true and isRunningNow true
        // gives a visible, disabled button with the running label. The sync button follows the
        // same pattern.
        binding.runNowButton.isEnabled = state.canRunNow && !state.isRunningNow
        binding.runNowButton.isVisible = state.canRunNow
        binding.runNowButton.text = if (state.isRunningNow) {
            getString(R.string.maintenance_running)
        } else {
            getString(R.string.maintenance_run_now_button)
        }
        binding.syncBinsaButton.isVisible = state.canSyncBinsa
        binding.syncBinsaButton.isEnabled = state.canSyncBinsa && !state.isSyncingBinsa
        binding.syncBinsaButton.text = if (state.isSyncingBinsa) {
            getString(R.string.maintenance_sync_binsa_running)
        } else {
            getString(R.string.maintenance_sync_binsa_button)
        }

        // Labels are joined in the state's column order. For example, [TECHNICIAN, ACTIVE] gives
        // "technician label | active label", which fills the header format string.
        val orderedManualHeaders = state.manualColumns.joinToString(" | ") { column ->
            manualColumnLabel(column)
        }
        binding.manualHeaderText.text = getString(R.string.maintenance_manual_header_format, orderedManualHeaders)

        // Each render passes the rows together with the columns, edit permission, technician lists
        // and allowed sort values, so the adapter always binds against the current state.
        manualAdapter.submit(
            nextRows = state.manualRows,
            columns = state.manualColumns,
            canEditTechnician = state.manualCanEditTechnician,
            allowedTechnicians = state.manualAllowedTechnicians,
            technicianOptions = state.manualTechnicianOptions,
            sortOptions = MaintenanceManualPolicy.allowedSortValues()
        )
        // The empty message depends on whether an allow list is active. When one is, the
        // authorized-specific text is shown.
        binding.manualEmptyText.isVisible = state.manualRows.isEmpty()
        binding.manualEmptyText.text = if (state.manualAllowListActive) {
            getString(R.string.maintenance_manual_empty_authorized)
        } else {
            getString(R.string.maintenance_manual_empty)
        }

        // Each config line shows "-" for a blank value, so the label is never followed by nothing.
        binding.configEmailToText.text =
            "${getString(R.string.maintenance_email_to)}: ${state.config.emailTo.ifBlank { "-" }}"
        binding.configEmailCcText.text =
            "${getString(R.string.maintenance_email_cc)}: ${state.config.emailCc.ifBlank { "-" }}"
        binding.configEmailSubjectText.text =
            "${getString(R.string.maintenance_email_subject)}: ${state.config.emailSubject.ifBlank { "-" }}"
        binding.configScheduleText.text =
            "${getString(R.string.maintenance_schedule_cron)}: ${state.config.scheduleCron.ifBlank { "-" }}"

        // The selected run id is passed with the list so the adapter can mark the selected run.
        runsAdapter.submitList(state.runs, state.selectedRunId)
        binding.runsEmptyText.isVisible = state.runs.isEmpty()

        // A blank label means no run is selected, so the no-runs text is shown instead.
        binding.selectedRunLabelText.text = state.selectedRunLabel.ifBlank {
            getString(R.string.maintenance_no_runs)
        }
        binding.selectedRunLogText.text = state.selectedRunLog.ifBlank { "-" }
    }

    /**
     * The when is exhaustive over the enum, so adding a ManualTableColumn constant will not
     * compile until it gets a label here.
     */
    private fun manualColumnLabel(column: ManualTableColumn): String {
        return when (column) {
            ManualTableColumn.TECHNICIAN -> getString(R.string.maintenance_manual_col_technician)
            ManualTableColumn.ACTIVE -> getString(R.string.maintenance_manual_col_active)
            ManualTableColumn.EXCEL -> getString(R.string.maintenance_manual_col_excel)
            ManualTableColumn.PDF -> getString(R.string.maintenance_manual_col_pdf)
            ManualTableColumn.EMAIL -> getString(R.string.maintenance_manual_col_email)
            ManualTableColumn.EMAIL_ADDRESS -> getString(R.string.maintenance_manual_col_email_address)
            ManualTableColumn.SORT -> getString(R.string.maintenance_manual_col_sort)
            ManualTableColumn.ACTION -> getString(R.string.maintenance_manual_col_action)
        }
    }

    /**
     * Supplies the repositories built in onCreate to the view model, because the view model takes
     * constructor arguments.
     */
    private class MaintenanceViewModelFactory(
        private val authRepository: AuthRepository,
        private val maintenanceRepository: MaintenanceRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom accepts MaintenanceViewModel or any of its supertypes. Any other
            // class throws.
            if (!modelClass.isAssignableFrom(MaintenanceViewModel::class.java)) {
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
            // The cast holds because the check above guarantees that T is MaintenanceViewModel or
            // a supertype of it.
            @Suppress("UNCHECKED_CAST")
            return MaintenanceViewModel(
                authRepository = authRepository,
                maintenanceRepository = maintenanceRepository
            ) as T
        }
    }
}
