/*
 * Screen for leave requests and vehicle requests, shown as two tabs of one activity. onCreate
 * builds the session, remote service and repositories, creates the ViewModel through the private
 * factory, and picks the starting tab from an intent extra. It then wires the widgets, starts the
 * state and event collectors and calls initialize. Each state emission goes through render, which
 * sets tab visibility, lists, config forms, buttons and the vehicle availability line. The chosen
 * start and end times are kept in this activity's fields rather than in the state, and render and
 * the submit methods read them directly.
 */
package com.solbevan.mobile

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.AuthRepositorySource
import com.solbevan.mobile.data.repository.LeaveRequestDataSource
import com.solbevan.mobile.data.repository.LeaveRequestRepository
import com.solbevan.mobile.databinding.ActivityLeaveRequestsBinding
import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.VehicleCatalogItem
import com.solbevan.mobile.domain.model.VehicleRequestConfig
import com.solbevan.mobile.presentation.leave.LeaveRequestAdapter
import com.solbevan.mobile.presentation.leave.LeaveRequestsFlashType
import com.solbevan.mobile.presentation.leave.LeaveRequestsTab
import com.solbevan.mobile.presentation.leave.LeaveRequestsUiState
import com.solbevan.mobile.presentation.leave.LeaveRequestsViewModel
import com.solbevan.mobile.presentation.leave.VehicleRequestAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The activity owns the pickers, the form fields and the date-time selection, while the ViewModel
 * owns loading, permissions, lists and request progress.
 */
class LeaveRequestsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLeaveRequestsBinding
    internal lateinit var viewModel: LeaveRequestsViewModel
    private lateinit var authRepository: AuthRepository

    /**
     * The adapter lambdas read viewModel only when a row button is clicked, which happens after
     * onCreate has assigned it.
     */
    private val leaveAdapter = LeaveRequestAdapter { request ->
        viewModel.cancelLeaveRequest(request)
    }
    private val vehicleMyAdapter = VehicleRequestAdapter(
        onCancelClick = { request -> viewModel.cancelVehicleRequest(request) }
    )
    /**
     * The same adapter class serves both vehicle lists; this instance gets approve and reject
     * callbacks, and the list above gets only a cancel callback.
     */
    private val vehicleReviewAdapter = VehicleRequestAdapter(
        onApproveClick = { request -> viewModel.reviewVehicleRequest(request, true) },
        onRejectClick = { request -> viewModel.reviewVehicleRequest(request, false) }
    )

    /**
     * These fields are internal so they can be written from outside the class; the picker handlers
     * are built with this activity. Null means nothing has been picked yet.
     */
    internal var selectedLeaveStartAt: LocalDateTime? = null
    internal var selectedLeaveEndAt: LocalDateTime? = null
    internal var selectedVehicleStartAt: LocalDateTime? = null
    internal var selectedVehicleEndAt: LocalDateTime? = null

    /**
     * Used only for the read-only input text, as day/month/year followed by 24-hour hours and
     * minutes; the API gets toApiIso output instead.
     */
    private val displayFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    /**
     * This is the last catalog bound to the dropdown. It maps a clicked label back to its item and
     * lets bindVehicleCatalog skip rebuilding the adapter when the catalog is unchanged.
     */
    private var currentVehicleCatalog: List<VehicleCatalogItem> = emptyList()
    /**
     * These hold the last configs written into the form fields, so render rewrites the inputs only
     * when a different config arrives. Without them, every state emission would wipe unsaved
     * edits.
     */
    private var boundLeaveConfig: LeaveRequestConfig? = null
    private var boundVehicleConfig: VehicleRequestConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeaveRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val session = SessionManager(this)
        val remoteDataSource = RemoteApiService()
        authRepository = AuthRepository(remoteDataSource, session)
        val repository = LeaveRequestRepository(this, remoteDataSource, session)

        viewModel = ViewModelProvider(
            this,
            LeaveRequestsViewModelFactory(
                authSource = AuthRepositorySource(authRepository),
                dataSource = repository
            )
        )[LeaveRequestsViewModel::class.java]

        // An unknown or missing extra leaves the ViewModel's own default tab.
        when (intent.getStringExtra(EXTRA_INITIAL_TAB)) {
            TAB_VEHICLE -> viewModel.setTab(LeaveRequestsTab.VEHICLE)
            TAB_LEAVE -> viewModel.setTab(LeaveRequestsTab.LEAVE)
        }

        // initialize runs after both collectors are launched; they begin collecting once the
        // activity reaches STARTED.
        setupUi()
        observeState()
        observeEvents()
        viewModel.initialize()
    }

    private fun setupUi() {
        binding.requestsRecycler.layoutManager = LinearLayoutManager(this)
        binding.requestsRecycler.adapter = leaveAdapter
        binding.vehicleRequestsRecycler.layoutManager = LinearLayoutManager(this)
        binding.vehicleRequestsRecycler.adapter = vehicleMyAdapter
        binding.vehicleReviewRecycler.layoutManager = LinearLayoutManager(this)
        binding.vehicleReviewRecycler.adapter = vehicleReviewAdapter

        binding.backButton.setOnClickListener { finish() }
        binding.refreshButton.setOnClickListener { viewModel.reload(isRefresh = true) }

        // The leave button is checked before the listener is attached, so this default does not
        // call setTab and undo a tab chosen from the intent; render later checks the real active
        // tab.
        binding.requestTypeToggleGroup.check(binding.leaveTabButton.id)
        binding.requestTypeToggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            when (checkedId) {
                binding.leaveTabButton.id -> viewModel.setTab(LeaveRequestsTab.LEAVE)
                binding.vehicleTabButton.id -> viewModel.setTab(LeaveRequestsTab.VEHICLE)
            }
        }

        fun openLeaveStart() {
            pickDateTime(current = selectedLeaveStartAt, onSelected = LeaveStartSelectedHandler(this))
        }
        // The end picker opens at the current end, else one hour after the start, else (both null)
        // at the current time via pickDateTime.
        fun openLeaveEnd() {
            pickDateTime(current = selectedLeaveEndAt ?: selectedLeaveStartAt?.plusHours(1), onSelected = LeaveEndSelectedHandler(this))
        }
        binding.leaveStartInput.setOnClickListener { openLeaveStart() }
        binding.leaveStartInputLayout.setOnClickListener { openLeaveStart() }
        binding.leaveEndInput.setOnClickListener { openLeaveEnd() }
        binding.leaveEndInputLayout.setOnClickListener { openLeaveEnd() }

        fun openVehicleStart() {
            pickDateTime(current = selectedVehicleStartAt, onSelected = VehicleStartSelectedHandler(this))
        }
        fun openVehicleEnd() {
            pickDateTime(current = selectedVehicleEndAt ?: selectedVehicleStartAt?.plusHours(1), onSelected = VehicleEndSelectedHandler(this))
        }
        binding.vehicleStartInput.setOnClickListener { openVehicleStart() }
        binding.vehicleStartInputLayout.setOnClickListener { openVehicleStart() }
        binding.vehicleEndInput.setOnClickListener { openVehicleEnd() }
        binding.vehicleEndInputLayout.setOnClickListener { openVehicleEnd() }
        // Filtering starts after one typed character; the click and focus listeners open the full
        // list with nothing typed.
        binding.vehicleCodeInput.threshold = 1
        binding.vehicleCodeInput.setOnClickListener { binding.vehicleCodeInput.showDropDown() }
        binding.vehicleCodeInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.vehicleCodeInput.showDropDown()
            }
        }
        // The clicked text is matched against each catalog item's label or, ignoring case, its
        // code. The position is used only when no item matches, and an unmatched click does
        // nothing.
        binding.vehicleCodeInput.setOnItemClickListener { parent, _, position, _ ->
            val selectedText = parent?.getItemAtPosition(position)?.toString().orEmpty()
            val selectedItem = currentVehicleCatalog.firstOrNull { item ->
                vehicleDisplayLabel(item) == selectedText || item.code.equals(selectedText, ignoreCase = true)
            } ?: currentVehicleCatalog.getOrNull(position)
            if (selectedItem == null) return@setOnItemClickListener
            // The code is stored first because requestVehicleAvailabilityCheckIfReady reads
            // selectedVehicleCode from the current state.
            viewModel.setSelectedVehicleCode(selectedItem.code)
            requestVehicleAvailabilityCheckIfReady()
            binding.vehicleCodeInput.dismissDropDown()
        }
        binding.submitLeaveRequestButton.setOnClickListener { submitLeaveRequest() }
        binding.saveLeaveConfigButton.setOnClickListener { saveLeaveConfig() }
        binding.submitVehicleRequestButton.setOnClickListener { submitVehicleRequest() }
        binding.saveVehicleConfigButton.setOnClickListener { saveVehicleConfig() }

        // On first creation all selected times are null, so both pairs of inputs start empty.
        renderLeaveSelectedDates()
        renderVehicleSelectedDates()
    }

    private fun observeState() {
        // repeatOnLifecycle starts a fresh collector each time the activity reaches STARTED and
        // cancels it on STOPPED, so no state is rendered while the screen is not visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                LeaveRequestsStateObserver(this@LeaveRequestsActivity).observe()
            }
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                LeaveRequestsEventsObserver(this@LeaveRequestsActivity).observe()
            }
        }
    }

    /**
     * render runs for each state emission and may request an availability check at its end, so
     * every write here must give the same result when repeated with the same state.
     */
    internal fun render(state: LeaveRequestsUiState) {
        binding.leaveTabButton.visibility = if (state.canAccessLeaveModule) View.VISIBLE else View.GONE
        binding.vehicleTabButton.visibility = if (state.canAccessVehicleModule) View.VISIBLE else View.GONE

        val targetChecked = when (state.activeTab) {
            LeaveRequestsTab.LEAVE -> binding.leaveTabButton.id
            LeaveRequestsTab.VEHICLE -> binding.vehicleTabButton.id
        }
        // The toggle is moved only when it differs from the active tab and that tab's module is
        // accessible. Checking it fires the listener above, which calls setTab again with the same
        // tab.
        if (binding.requestTypeToggleGroup.checkedButtonId != targetChecked &&
            ((state.activeTab == LeaveRequestsTab.LEAVE && state.canAccessLeaveModule) ||
                (state.activeTab == LeaveRequestsTab.VEHICLE && state.canAccessVehicleModule))
        ) {
            binding.requestTypeToggleGroup.check(targetChecked)
        }
        binding.refreshButton.isEnabled = !state.isLoading && !state.isRefreshing
        // The refresh button also waits for a refresh to finish, while the tab toggle is disabled
        // only during the initial load.
        binding.requestTypeToggleGroup.isEnabled = !state.isLoading

        binding.leaveSectionContainer.visibility =
            if (state.canAccessLeaveModule && state.activeTab == LeaveRequestsTab.LEAVE) View.VISIBLE else View.GONE
        binding.vehicleSectionContainer.visibility =
            if (state.canAccessVehicleModule && state.activeTab == LeaveRequestsTab.VEHICLE) View.VISIBLE else View.GONE

        // The cancelling ids go to the adapter with the list, so rows with a cancel in flight are
        // handled by the adapter.
        leaveAdapter.submitList(state.leaveRequests, state.leaveCancellingIds)
        binding.emptyText.visibility = if (state.leaveRequests.isEmpty()) View.VISIBLE else View.GONE
        binding.submitLeaveRequestButton.isEnabled = !state.leaveSubmitting
        binding.submitLeaveRequestButton.text = if (state.leaveSubmitting) {
            getString(R.string.leave_requests_submit_loading)
        } else {
            getString(R.string.leave_requests_submit_button)
        }

        binding.configCard.visibility = if (state.canManageLeaveConfig) View.VISIBLE else View.GONE
        if (state.canManageLeaveConfig && state.leaveConfig != boundLeaveConfig) {
            // Config fields are filled only for users who may manage them, and only when the
            // stored config changes; otherwise the card is left untouched.
            boundLeaveConfig = state.leaveConfig
            bindConfig(state.leaveConfig)
        }
        binding.saveLeaveConfigButton.isEnabled = !state.leaveSavingConfig
        binding.saveLeaveConfigButton.text = if (state.leaveSavingConfig) {
            getString(R.string.leave_requests_config_save_loading)
        } else {
            getString(R.string.leave_requests_config_save)
        }

        // This runs on every render; bindVehicleCatalog rebuilds the dropdown adapter only when
        // the catalog changes.
        bindVehicleCatalog(state.vehicleCatalog, state.selectedVehicleCode)
        binding.vehicleConfigCard.visibility = if (state.canManageVehicleConfig) View.VISIBLE else View.GONE
        // This follows the same rule as the leave config: fields are rewritten only for managers,
        // and only when the stored config differs from the one last bound.
        if (state.canManageVehicleConfig && state.vehicleConfig != boundVehicleConfig) {
            boundVehicleConfig = state.vehicleConfig
            bindVehicleConfig(state.vehicleConfig)
        }
        binding.saveVehicleConfigButton.isEnabled = !state.vehicleSavingConfig
        binding.saveVehicleConfigButton.text = if (state.vehicleSavingConfig) {
            getString(R.string.vehicle_requests_config_save_loading)
        } else {
            getString(R.string.vehicle_requests_config_save)
        }

        vehicleMyAdapter.submitList(
            state.vehicleMyRequests,
            cancellingIds = state.vehicleCancellingIds
        )
        binding.vehicleEmptyText.visibility = if (state.vehicleMyRequests.isEmpty()) View.VISIBLE else View.GONE

        if (state.canReviewVehicleRequests) {
            vehicleReviewAdapter.submitList(
                state.vehicleReviewRequests,
                reviewingIds = state.vehicleReviewProcessingIds
            )
        } else {
            // Users without review rights get an empty list, so rows left from an earlier state
            // are cleared.
            vehicleReviewAdapter.submitList(emptyList())
        }
        binding.vehicleReviewTitleText.visibility =
            if (state.canReviewVehicleRequests) View.VISIBLE else View.GONE
        binding.vehicleReviewRecycler.visibility =
            if (state.canReviewVehicleRequests && state.vehicleReviewRequests.isNotEmpty()) View.VISIBLE else View.GONE
        binding.vehicleReviewEmptyText.visibility =
            if (state.canReviewVehicleRequests && state.vehicleReviewRequests.isEmpty()) View.VISIBLE else View.GONE

        renderVehicleAvailability(state)

        // The submit button is enabled only by canSubmitVehicle, which requires a confirmed
        // available result, so submitVehicleRequest is reached only after a successful check.
        val canSubmitVehicle = canSubmitVehicle(state)
        binding.submitVehicleRequestButton.isEnabled = canSubmitVehicle
        binding.submitVehicleRequestButton.text = if (state.vehicleSubmitting) {
            getString(R.string.vehicle_requests_submit_loading)
        } else {
            getString(R.string.vehicle_requests_submit_button)
        }

        // This starts a check when a valid range and a code exist but there is no result and
        // nothing is in flight. Once the check sets the checking flag or stores a result, the
        // condition is false, so repeated renders do not send repeated checks.
        if (state.canAccessVehicleModule &&
            isVehicleRangeValid() &&
            state.selectedVehicleCode.isNotBlank() &&
            state.vehicleAvailability == null &&
            !state.vehicleAvailabilityChecking &&
            !state.vehicleSubmitting
        ) {
            requestVehicleAvailabilityCheckIfReady()
        }
    }

    private fun bindConfig(config: LeaveRequestConfig) {
        binding.leaveConfigToInput.setText(config.emailTo)
        binding.leaveConfigCcInput.setText(config.emailCc)
        binding.leaveConfigSubjectInput.setText(config.emailSubject)
        binding.leaveConfigBodyInput.setText(config.emailBody)
        binding.leaveConfigCancelSubjectInput.setText(config.cancelEmailSubject)
        binding.leaveConfigCancelBodyInput.setText(config.cancelEmailBody)
    }

    private fun bindVehicleConfig(config: VehicleRequestConfig) {
        binding.vehicleConfigToInput.setText(config.emailTo)
        binding.vehicleConfigCcInput.setText(config.emailCc)
        binding.vehicleConfigSubjectInput.setText(config.emailSubject)
        binding.vehicleConfigBodyInput.setText(config.emailBody)
        binding.vehicleConfigCancelSubjectInput.setText(config.cancelEmailSubject)
        binding.vehicleConfigCancelBodyInput.setText(config.cancelEmailBody)
    }

    /**
     * The selected code is compared ignoring case. If it matches no item, the text shows the first
     * catalog item's label, and it is empty only when the catalog itself is empty.
     */
    private fun bindVehicleCatalog(catalog: List<VehicleCatalogItem>, selectedCode: String?) {
        // An empty catalog from the state falls back to the built-in default list
        val safeCatalog = if (catalog.isEmpty()) VehicleCatalogItem.defaultCatalog() else catalog
        val changed = safeCatalog != currentVehicleCatalog
        currentVehicleCatalog = safeCatalog

        if (changed) {
            val displayItems = safeCatalog.map(::vehicleDisplayLabel)
            // The adapter is replaced only when the catalog differs, which keeps an open dropdown
            // and its filter from being reset on each render.
            binding.vehicleCodeInput.setAdapter(
                ArrayAdapter(this, android.R.layout.simple_list_item_1, displayItems)
            )
        }

        val selected = safeCatalog.firstOrNull { it.code.equals(selectedCode, ignoreCase = true) }
            ?: safeCatalog.firstOrNull()
        val selectedText = selected?.let(::vehicleDisplayLabel).orEmpty()
        // The text is written only when it differs. The false flag stops the write from filtering
        // the list or opening the dropdown.
        if (binding.vehicleCodeInput.text?.toString().orEmpty() != selectedText) {
            binding.vehicleCodeInput.setText(selectedText, false)
        }
    }

    /**
     * Both times must be set, and the end must be strictly later than the start. A start and end
     * both at 10:00 fail the range check and show the range error instead of calling the
     * ViewModel.
     */
    private fun submitLeaveRequest() {
        val start = selectedLeaveStartAt
        val end = selectedLeaveEndAt
        if (start == null || end == null) {
            showFlash(getString(R.string.leave_requests_required_dates), LeaveRequestsFlashType.ERROR)
            return
        }
        if (!end.isAfter(start)) {
            showFlash(getString(R.string.leave_requests_invalid_range), LeaveRequestsFlashType.ERROR)
            return
        }
        viewModel.submitLeaveRequest(startAtIso = toApiIso(start), endAtIso = toApiIso(end))
    }

    /**
     * Each input is read with null text treated as empty and then trimmed, so a field of only
     * spaces is saved as an empty string.
     */
    private fun saveLeaveConfig() {
        val config = LeaveRequestConfig(
            emailTo = binding.leaveConfigToInput.text?.toString().orEmpty().trim(),
            emailCc = binding.leaveConfigCcInput.text?.toString().orEmpty().trim(),
            emailSubject = binding.leaveConfigSubjectInput.text?.toString().orEmpty().trim(),
            emailBody = binding.leaveConfigBodyInput.text?.toString().orEmpty().trim(),
            cancelEmailSubject = binding.leaveConfigCancelSubjectInput.text?.toString().orEmpty().trim(),
            cancelEmailBody = binding.leaveConfigCancelBodyInput.text?.toString().orEmpty().trim()
        )
        viewModel.saveConfig(config)
    }

    private fun saveVehicleConfig() {
        val config = VehicleRequestConfig(
            emailTo = binding.vehicleConfigToInput.text?.toString().orEmpty().trim(),
            emailCc = binding.vehicleConfigCcInput.text?.toString().orEmpty().trim(),
            emailSubject = binding.vehicleConfigSubjectInput.text?.toString().orEmpty().trim(),
            emailBody = binding.vehicleConfigBodyInput.text?.toString().orEmpty().trim(),
            cancelEmailSubject = binding.vehicleConfigCancelSubjectInput.text?.toString().orEmpty().trim(),
            cancelEmailBody = binding.vehicleConfigCancelBodyInput.text?.toString().orEmpty().trim()
        )
        viewModel.saveVehicleConfig(config)
    }

    /**
     * The code is normalised the same way as in the availability check, for example " ab12 "
     * becomes "AB12", so the request names the same vehicle that was checked.
     */
    private fun submitVehicleRequest() {
        val state = viewModel.uiState.value
        val start = selectedVehicleStartAt
        val end = selectedVehicleEndAt
        if (start == null || end == null) {
            showFlash(getString(R.string.vehicle_requests_required_dates), LeaveRequestsFlashType.ERROR)
            return
        }
        if (!end.isAfter(start)) {
            showFlash(getString(R.string.vehicle_requests_invalid_range), LeaveRequestsFlashType.ERROR)
            return
        }
        val code = state.selectedVehicleCode.trim().uppercase(Locale.ROOT)
        if (code.isBlank()) {
            showFlash(getString(R.string.vehicle_requests_required_vehicle), LeaveRequestsFlashType.ERROR)
            return
        }
        viewModel.submitVehicleRequest(
            vehicleCode = code,
            startAtIso = toApiIso(start),
            endAtIso = toApiIso(end)
        )
    }

    /**
     * An incomplete selection or a range that does not move forward clears any stored
     * availability, so a result for an earlier code or range cannot stay on screen or enable
     * submit. Otherwise the check is sent with the normalised code and UTC instants.
     */
    internal fun requestVehicleAvailabilityCheckIfReady() {
        val state = viewModel.uiState.value
        val code = state.selectedVehicleCode.trim().uppercase(Locale.ROOT)
        val start = selectedVehicleStartAt
        val end = selectedVehicleEndAt
        if (code.isBlank() || start == null || end == null || !end.isAfter(start)) {
            viewModel.clearVehicleAvailability()
            return
        }
        viewModel.checkVehicleAvailability(
            vehicleCode = code,
            startAtIso = toApiIso(start),
            endAtIso = toApiIso(end)
        )
    }

    /**
     * The cases are tried in order: a running check wins, an invalid range or a missing result
     * shows the idle text, and a result shows the server message or, if that is blank, the default
     * available or conflict text.
     */
    private fun renderVehicleAvailability(state: LeaveRequestsUiState) {
        val availability = state.vehicleAvailability
        val (message, colorRes) = when {
            state.vehicleAvailabilityChecking -> {
                getString(R.string.vehicle_requests_availability_checking) to android.R.color.holo_blue_dark
            }
            !isVehicleRangeValid() -> {
                getString(R.string.vehicle_requests_availability_idle) to android.R.color.darker_gray
            }
            availability == null -> {
                getString(R.string.vehicle_requests_availability_idle) to android.R.color.darker_gray
            }
            availability.available -> {
                (availability.message.ifBlank { getString(R.string.vehicle_requests_availability_available) }) to android.R.color.holo_green_dark
            }
            else -> {
                (availability.message.ifBlank { getString(R.string.vehicle_requests_availability_conflict) }) to android.R.color.holo_red_dark
            }
        }
        binding.vehicleAvailabilityText.text = message
        binding.vehicleAvailabilityText.setTextColor(ContextCompat.getColor(this, colorRes))
    }

    /**
     * A null availability, from a cleared or not-yet-run check, keeps submit disabled just as a
     * conflict does.
     */
    private fun canSubmitVehicle(state: LeaveRequestsUiState): Boolean {
        if (!state.canAccessVehicleModule) return false
        if (!isVehicleRangeValid()) return false
        if (state.selectedVehicleCode.isBlank()) return false
        if (state.vehicleAvailabilityChecking || state.vehicleSubmitting) return false
        return state.vehicleAvailability?.available == true
    }

    /**
     * This is false when either time is missing. Equal times are also false, since isAfter is
     * strict.
     */
    private fun isVehicleRangeValid(): Boolean {
        val start = selectedVehicleStartAt ?: return false
        val end = selectedVehicleEndAt ?: return false
        return end.isAfter(start)
    }

    /**
     * A null time renders as empty text; these are called again after a picker handler stores a
     * new value.
     */
    internal fun renderLeaveSelectedDates() {
        binding.leaveStartInput.setText(selectedLeaveStartAt?.format(displayFormatter).orEmpty())
        binding.leaveEndInput.setText(selectedLeaveEndAt?.format(displayFormatter).orEmpty())
    }

    internal fun renderVehicleSelectedDates() {
        binding.vehicleStartInput.setText(selectedVehicleStartAt?.format(displayFormatter).orEmpty())
        binding.vehicleEndInput.setText(selectedVehicleEndAt?.format(displayFormatter).orEmpty())
    }

    /**
     * The time dialog opens only after a date is chosen, and cancelling either dialog never calls
     * onSelected. DatePickerDialog counts months from zero, hence minus one going in and plus one
     * coming out: month 4 is shown as 3, and a picked 3 becomes month 4 again.
     */
    private fun pickDateTime(current: LocalDateTime?, onSelected: (LocalDateTime) -> Unit) {
        val seed = current ?: LocalDateTime.now()
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                onSelected(LocalDateTime.of(year, month + 1, day, hour, minute))
            }, seed.hour, seed.minute, true).show()
        }, seed.year, seed.monthValue - 1, seed.dayOfMonth).show()
    }

    /**
     * The picked wall-clock time is read in the device's time zone and printed as a UTC instant in
     * ISO-8601 form. For example, 09:30 at UTC+02:00 becomes ...T07:30:00Z. A local time that
     * falls in a daylight-saving gap is shifted forward by atZone.
     */
    private fun toApiIso(dateTime: LocalDateTime): String {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toString()
    }

    /**
     * A blank message hides the banner; any other message shows it in the colour for its type.
     */
    internal fun showFlash(message: String, type: LeaveRequestsFlashType) {
        binding.flashMessageText.visibility = if (message.isNotBlank()) View.VISIBLE else View.GONE
        binding.flashMessageText.text = message
        binding.flashMessageText.setTextColor(
            ContextCompat.getColor(
                this,
                when (type) {
                    LeaveRequestsFlashType.ERROR -> android.R.color.holo_red_dark
                    LeaveRequestsFlashType.WARNING -> android.R.color.holo_orange_dark
                    LeaveRequestsFlashType.INFO -> android.R.color.holo_blue_dark
                    LeaveRequestsFlashType.SUCCESS -> android.R.color.holo_green_dark
                }
            )
        )
    }

    /**
     * Code and label are trimmed, and the code is uppercased. Code " ab1 " with label "Van" gives
     * "Van (AB1)", a blank label gives "AB1", and label "ab1" gives just "ab1". The dropdown click
     * handler matches against this same text.
     */
    private fun vehicleDisplayLabel(item: VehicleCatalogItem): String {
        val code = item.code.trim().uppercase(Locale.ROOT)
        val label = item.label.trim()
        if (label.isBlank()) return code
        return if (label.equals(code, ignoreCase = true)) label else "$label ($code)"
    }

    /**
     * The session is logged out before the login screen starts, and finish removes this screen so
     * Back does not return to it.
     */
    internal fun redirectToLogin() {
        authRepository.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * These are the intent extra key and its accepted values for choosing the starting tab;
     * onCreate ignores any other value.
     */
    companion object {
        const val EXTRA_INITIAL_TAB = "initial_tab"
        const val TAB_LEAVE = "leave"
        const val TAB_VEHICLE = "vehicle"
    }

    /**
     * The factory passes the auth wrapper and the repository into the ViewModel constructor, since
     * ViewModelProvider cannot supply them itself.
     */
    private class LeaveRequestsViewModelFactory(
        private val authSource: AuthRepositorySource,
        private val dataSource: LeaveRequestDataSource
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(LeaveRequestsViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return LeaveRequestsViewModel(
                    authSource = authSource,
                    repository = dataSource
                ) as T
            }
            // Only LeaveRequestsViewModel or a supertype of it can be created; any other requested
            // class fails here.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
