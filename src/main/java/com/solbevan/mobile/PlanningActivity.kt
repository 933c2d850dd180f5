/*
 * Shows a filterable planning calendar whose content comes entirely from PlanningViewModel, and
 * sends every user action back to it. onCreate builds the repositories, the view model factory and
 * the view model, wires the controls, starts the state and event collectors, and then calls
 * initialize. render writes one PlanningUiState into the views and caches the visibility and
 * header data that the scroll-driven sticky header logic reads later. onStart and onStop register
 * and release, as a pair, the refresh broadcast receiver, the default-network callback and the
 * once-a-minute row redraw. dispatchTouchEvent watches every touch so that horizontal swipes over
 * the calendar card can change the period before child views see the gesture.
 */
package com.solbevan.mobile

import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.checkbox.MaterialCheckBox
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.PlanningRepository
import com.solbevan.mobile.databinding.ActivityPlanningBinding
import com.solbevan.mobile.presentation.planning.PlanningCalendarMode
import com.solbevan.mobile.presentation.planning.PlanningCalendarRowAdapter
import com.solbevan.mobile.presentation.planning.PlanningEventFilterType
import com.solbevan.mobile.presentation.planning.PlanningEventTypeFilterUi
import com.solbevan.mobile.presentation.planning.PlanningExportAdapter
import com.solbevan.mobile.presentation.planning.PlanningHeaderSegmentUi
import com.solbevan.mobile.presentation.planning.PlanningResourceFilterUi
import com.solbevan.mobile.presentation.planning.PlanningRunAdapter
import com.solbevan.mobile.presentation.planning.PlanningTimelineConfig
import com.solbevan.mobile.presentation.planning.PlanningUiState
import com.solbevan.mobile.presentation.planning.PlanningViewModel
import com.solbevan.mobile.presentation.shared.SessionManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

class PlanningActivity : AppCompatActivity() {
    private companion object {
        /**
         * The distance is in raw pixels, not dp, so the finger travel needed in physical terms
         * shrinks as screen density rises.
         */
        const val SWIPE_MIN_DISTANCE_PX = 120f
        /**
         * Horizontal travel must exceed vertical travel times this ratio. For example, dx 150 with
         * dy 100 gives a limit of 120, which passes, while dy 130 gives 156, which fails.
         */
        const val SWIPE_HORIZONTAL_RATIO = 1.2f
        /**
         * Any qualifying swipe that ends within this many milliseconds of the last accepted one is
         * consumed without changing the period.
         */
        const val SWIPE_CHANGE_COOLDOWN_MS = 250L
        const val NOW_INDICATOR_REFRESH_MS = 60_000L
        /**
         * These group and item ids are used only by the popup built in showModeQuickSelector. Both
         * lookups there must keep them in step.
         */
        const val MODE_MENU_GROUP = 700
        const val MODE_MENU_DAILY = 701
        const val MODE_MENU_WEEKLY = 702
        const val MODE_MENU_MONTHLY = 703
        const val MODE_MENU_ANNUAL = 704
    }

    private lateinit var binding: ActivityPlanningBinding
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var sessionManager: SessionManager
    /**
     * These are internal and lateinit, so other code in the module can reach them. They must not
     * be read before onCreate assigns them.
     */
    internal lateinit var authRepository: AuthRepository
    internal lateinit var viewModel: PlanningViewModel

    private val rowAdapter = PlanningCalendarRowAdapter()
    private val runAdapter = PlanningRunAdapter()
    /**
     * The lambda reads viewModel only when an item is clicked, which always happens after onCreate
     * has assigned it. That is why this property can be built during construction.
     */
    private val exportAdapter = PlanningExportAdapter { item ->
        viewModel.downloadExport(item.fileName)
    }
    /**
     * The French locale sets month names and other text. MMM in monthHeaderFormatter gives the
     * French abbreviated month.
     */
    private val focusDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)
    private val monthHeaderFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.FRANCE)
    private val dayHeaderFormatter = DateTimeFormatter.ofPattern("dd/MM", Locale.FRANCE)
    private val weekHeaderFormatter = DateTimeFormatter.ofPattern("dd/MM", Locale.FRANCE)

    /**
     * render mirrors isUsingOfflineCache into this flag. networkCallback reads it to decide
     * whether a newly available network should trigger a reload.
     */
    private var awaitingNetworkResync = false
    private var networkCallbackRegistered = false
    private var planningRefreshReceiverRegistered = false
    private var filtersExpanded = false
    private var swipeTrackingOnCalendar = false
    private var swipeStartRawX = 0f
    private var swipeStartRawY = 0f
    /**
     * This is wall-clock time from System.currentTimeMillis, compared against
     * SWIPE_CHANGE_COOLDOWN_MS.
     */
    private var lastSwipeChangeAtMs = 0L

    /**
     * These three values are cached by render so that updateStickyTimelineHeaderVisibility can run
     * from scroll events without a fresh state.
     */
    private var lastHeaderSegments: List<PlanningHeaderSegmentUi> = emptyList()
    private var lastHasRenderableRows = false
    private var lastModuleVisible = false
    /**
     * The handler is bound to the main looper, so the runnable touches the adapter on the UI
     * thread.
     */
    private val nowIndicatorHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable forces every row to rebind, then posts itself again a minute later. onStart
     * starts this loop and onStop removes it, so it only runs while the activity is visible.
     */
    private val nowIndicatorRefreshRunnable = object : Runnable {
        override fun run() {
            rowAdapter.notifyDataSetChanged()
            nowIndicatorHandler.postDelayed(this, NOW_INDICATOR_REFRESH_MS)
        }
    }

    /**
     * ConnectivityManager calls onAvailable off the main thread, so the reload is sent to the UI
     * thread. The callback does nothing unless the last rendered state came from the offline
     * cache.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!awaitingNetworkResync) {
                return
            }
            runOnUiThread {
                viewModel.reload()
            }
        }
    }

    private val planningRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The callback ignores any broadcast whose action differs from the one this receiver's
            // IntentFilter is registered for.
            if (intent?.action == "com.solbevan.mobile.ACTION_PLANNING_REFRESH_REQUESTED") {
                viewModel.reload()
            }
        }
    }

    /**
     * Order matters here. The views are wired before the collectors start, and initialize runs
     * last so that its first state lands on fully wired views. The collectors only begin
     * collecting once the lifecycle reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlanningBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // A new service and new repositories are built on every creation. After a configuration
        // change, ViewModelProvider returns the existing view model, so the factory and these
        // objects are only used the first time.
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        val planningRepository = PlanningRepository(this, remoteApiService, sessionManager)

        val factory = PlanningViewModelFactory(
            authRepository = authRepository,
            planningRepository = planningRepository,
            sessionManager = sessionManager
        )
        viewModel = ViewModelProvider(this, factory)[PlanningViewModel::class.java]

        setupUi()
        observeState()
        observeEvents()
        viewModel.initialize()
    }

    /**
     * When a swipe is consumed, the children get an ACTION_CANCEL copy of the event instead of the
     * real ACTION_UP. This keeps a button under the finger from registering a click and lets
     * scrolling children reset their gesture. The copy is recycled once it has been dispatched.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (handleGlobalPlanningSwipe(event)) {
            val cancelEvent = MotionEvent.obtain(event)
            cancelEvent.action = MotionEvent.ACTION_CANCEL
            super.dispatchTouchEvent(cancelEvent)
            cancelEvent.recycle()
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * The receiver, the network callback and the minute ticker are undone in onStop in the same
     * grouping. The first post runs the redraw at once rather than a minute later.
     */
    override fun onStart() {
        super.onStart()
        registerPlanningRefreshReceiver()
        registerNetworkCallback()
        nowIndicatorHandler.post(nowIndicatorRefreshRunnable)
    }

    override fun onStop() {
        unregisterPlanningRefreshReceiver()
        unregisterNetworkCallback()
        nowIndicatorHandler.removeCallbacks(nowIndicatorRefreshRunnable)
        super.onStop()
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener { finish() }
        binding.retryButton.setOnClickListener { viewModel.reload() }
        binding.refreshLayout.setOnRefreshListener { viewModel.reload() }
        binding.manualExportButton.setOnClickListener { viewModel.triggerManualExport() }

        // The default check is set before the listener is attached, so it does not call setMode.
        // The first rendered state then overrides it if needed.
        binding.modeMonthlyButton.isChecked = true
        binding.viewModeGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            // Any checked id other than daily, weekly or annual maps to MONTHLY.
            val mode = when (checkedId) {
                R.id.modeDailyButton -> PlanningCalendarMode.DAILY
                R.id.modeWeeklyButton -> PlanningCalendarMode.WEEKLY
                R.id.modeAnnualButton -> PlanningCalendarMode.ANNUAL
                else -> PlanningCalendarMode.MONTHLY
            }
            viewModel.setMode(mode)
        }

        binding.pickDateButton.setOnClickListener { openFocusDatePicker() }
        binding.todayButton.setOnClickListener { viewModel.goToToday() }
        binding.prevMonthButton.setOnClickListener { viewModel.goToPreviousPeriod() }
        binding.nextMonthButton.setOnClickListener { viewModel.goToNextPeriod() }
        // Expanding or collapsing the filters is local to the activity. The view model is not
        // told.
        binding.toggleFiltersButton.setOnClickListener { setFiltersExpanded(!filtersExpanded) }
        binding.resourceFilterAllButton.setOnClickListener { viewModel.selectAllResources() }
        binding.resourceFilterNoneButton.setOnClickListener { viewModel.clearResourceFilters() }
        binding.eventTypeFilterAllButton.setOnClickListener { viewModel.selectAllEventTypes() }
        binding.eventTypeFilterNoneButton.setOnClickListener { viewModel.clearEventTypeFilters() }

        binding.planningRowsRecycler.layoutManager = LinearLayoutManager(this)
        binding.planningRowsRecycler.adapter = rowAdapter
        binding.planningRunsRecycler.layoutManager = LinearLayoutManager(this)
        binding.planningRunsRecycler.adapter = runAdapter
        binding.planningExportsRecycler.layoutManager = LinearLayoutManager(this)
        binding.planningExportsRecycler.adapter = exportAdapter

        binding.legendInterventionSwatch.setStyle(
            Color.parseColor("#A5D6A7"),
            false
        )
        binding.legendUnavailabilitySwatch.setStyle(
            Color.parseColor("#CFD8DC"),
            true
        )
        binding.legendAssignmentSwatch.setStyle(
            Color.parseColor("#90CAF9"),
            false
        )

        val resourceHeaderColor = ContextCompat.getColor(this, R.color.planning_header_chip_text)
        binding.resourceHeaderText.setTextColor(resourceHeaderColor)
        binding.stickyResourceHeaderText.setTextColor(resourceHeaderColor)

        // Every scroll change re-evaluates whether the sticky timeline header should cover the
        // real one.
        binding.planningScrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            updateStickyTimelineHeaderVisibility()
        }

        setupModeQuickSelector()
        // This sets the panel's visibility and the toggle label to the collapsed state before the
        // first render. render keeps reading filtersExpanded from then on.
        setFiltersExpanded(false)
    }

    private fun setupModeQuickSelector() {
        // Both the in-content header and its sticky copy open the same mode popup.
        val clickListener = View.OnClickListener { view -> showModeQuickSelector(view) }
        binding.resourceHeaderText.setOnClickListener(clickListener)
        binding.resourceHeaderText.isClickable = true
        binding.resourceHeaderText.isFocusable = true
        binding.stickyResourceHeaderText.setOnClickListener(clickListener)
        binding.stickyResourceHeaderText.isClickable = true
        binding.stickyResourceHeaderText.isFocusable = true
    }

    // Horizontal swipes starting on the calendar card move to the previous/next period.
    private fun handleGlobalPlanningSwipe(event: MotionEvent): Boolean {
        // Only ACTION_DOWN and ACTION_UP are interpreted. MOVE events fall to the else branch and
        // return false, so children keep scrolling normally while the finger moves.
        when (event.actionMasked) {
            // The start point is recorded only when the finger lands inside the calendar card.
            // ACTION_DOWN itself is never consumed, so children still begin their own gesture.
            MotionEvent.ACTION_DOWN -> {
                val rawX = event.rawX.toInt()
                val rawY = event.rawY.toInt()
                swipeTrackingOnCalendar = isPointInsideView(rawX, rawY, binding.calendarCard)
                if (swipeTrackingOnCalendar) {
                    swipeStartRawX = event.rawX
                    swipeStartRawY = event.rawY
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                if (!swipeTrackingOnCalendar) {
                    return false
                }
                // Tracking is cleared before the thresholds are checked, so each down/up pair is
                // judged only once.
                swipeTrackingOnCalendar = false
                val deltaX = event.rawX - swipeStartRawX
                val deltaY = event.rawY - swipeStartRawY
                if (abs(deltaX) < SWIPE_MIN_DISTANCE_PX) return false
                // Example: dx -200 and dy 50 passes both checks, since 200 ≥ 120 and 200 > 60.
                // Because dx is negative, this moves to the next period.
                if (abs(deltaX) <= abs(deltaY) * SWIPE_HORIZONTAL_RATIO) return false

                val now = System.currentTimeMillis()
                if (now - lastSwipeChangeAtMs < SWIPE_CHANGE_COOLDOWN_MS) {
                    // The swipe is still reported as consumed, so a rapid repeat swipe does not
                    // fall through to a click on a child.
                    return true
                }
                lastSwipeChangeAtMs = now

                // A leftward drag (negative dx) advances the period, and a rightward drag goes
                // back.
                if (deltaX < 0f) {
                    viewModel.goToNextPeriod()
                } else {
                    viewModel.goToPreviousPeriod()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                swipeTrackingOnCalendar = false
                return false
            }
            else -> return false
        }
    }

    /**
     * Views that are invisible or gone are rejected. Otherwise only the visible part of the view
     * counts, so a partly scrolled-off card reacts only over its shown area.
     */
    private fun isPointInsideView(rawX: Int, rawY: Int, target: View): Boolean {
        if (target.visibility != View.VISIBLE) {
            return false
        }
        val bounds = Rect()
        target.getGlobalVisibleRect(bounds)
        return bounds.contains(rawX, rawY)
    }

    /**
     * The group is exclusive and checkable, so the popup shows radio-style marks with the current
     * mode checked. Choosing an item calls setMode, and the next render syncs viewModeGroup to
     * match.
     */
    private fun showModeQuickSelector(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // The current mode is read from the state's current value at the moment the popup opens,
        // not observed.
        val currentMode = viewModel.uiState.value.selectedMode
        popup.menu.add(MODE_MENU_GROUP, MODE_MENU_DAILY, 0, getString(R.string.planning_mode_daily))
        popup.menu.add(MODE_MENU_GROUP, MODE_MENU_WEEKLY, 1, getString(R.string.planning_mode_weekly))
        popup.menu.add(MODE_MENU_GROUP, MODE_MENU_MONTHLY, 2, getString(R.string.planning_mode_monthly))
        popup.menu.add(MODE_MENU_GROUP, MODE_MENU_ANNUAL, 3, getString(R.string.planning_mode_annual))
        popup.menu.setGroupCheckable(MODE_MENU_GROUP, true, true)
        val selectedId = when (currentMode) {
            PlanningCalendarMode.DAILY -> MODE_MENU_DAILY
            PlanningCalendarMode.WEEKLY -> MODE_MENU_WEEKLY
            PlanningCalendarMode.MONTHLY -> MODE_MENU_MONTHLY
            PlanningCalendarMode.ANNUAL -> MODE_MENU_ANNUAL
        }
        popup.menu.findItem(selectedId)?.isChecked = true

        popup.setOnMenuItemClickListener { item ->
            val targetMode = when (item.itemId) {
                MODE_MENU_DAILY -> PlanningCalendarMode.DAILY
                MODE_MENU_WEEKLY -> PlanningCalendarMode.WEEKLY
                MODE_MENU_MONTHLY -> PlanningCalendarMode.MONTHLY
                MODE_MENU_ANNUAL -> PlanningCalendarMode.ANNUAL
                else -> return@setOnMenuItemClickListener false
            }
            viewModel.setMode(targetMode)
            true
        }
        popup.show()
    }

    private fun observeState() {
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the activity stops and restarts it on
            // the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectPlanningState()
            }
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectPlanningEvents()
            }
        }
    }

    /**
     * render can run any number of times. It recomputes every view from the given state, except
     * for filtersExpanded, which stays activity-local and is combined with moduleVisible here.
     */
    internal fun render(state: PlanningUiState) {
        binding.loadingProgress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        binding.refreshLayout.isRefreshing = state.isRefreshing
        // While loading, the whole content container is hidden and only the progress indicator
        // shows.
        binding.contentContainer.visibility = if (state.isLoading) View.GONE else View.VISIBLE

        // A null, empty or whitespace-only error message hides the error card.
        binding.errorCard.visibility = if (state.errorMessage.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.errorText.text = state.errorMessage.orEmpty()
        lastModuleVisible = state.moduleVisible
        binding.controlsCard.visibility = if (state.moduleVisible) View.VISIBLE else View.GONE
        binding.calendarCard.visibility = if (state.moduleVisible) View.VISIBLE else View.GONE
        binding.legendCard.visibility = if (state.moduleVisible) View.VISIBLE else View.GONE
        // The admin card needs the module to be visible and the user to be allowed to manage
        // exports. The export button is also disabled while an export is being launched.
        binding.adminPlanningCard.visibility =
            if (state.moduleVisible && state.canManageExports) View.VISIBLE else View.GONE

        binding.manualExportButton.isEnabled = state.canManageExports && !state.isLaunchingExport
        binding.focusDateValueText.text = state.focusDate.format(focusDateFormatter)
        val periodHeaderLabel = formatPeriodHeader(
            focusDate = state.focusDate,
            mode = state.selectedMode
        )
        binding.resourceHeaderText.text = periodHeaderLabel
        binding.stickyResourceHeaderText.text = periodHeaderLabel
        binding.prevMonthButton.text = previousPeriodButtonLabel(state.selectedMode)
        binding.nextMonthButton.text = nextPeriodButtonLabel(state.selectedMode)
        binding.prevMonthButton.isEnabled = state.moduleVisible && !state.isLoading
        binding.nextMonthButton.isEnabled = state.moduleVisible && !state.isLoading

        // The filter checkboxes are thrown away and rebuilt on every render. Each listener is
        // attached after isChecked is set, so rebuilding does not echo changes back to the view
        // model.
        renderResourceFilters(state.resourceFilters)
        renderEventTypeFilters(state.eventTypeFilters)
        binding.planningFiltersPanel.visibility = if (state.moduleVisible && filtersExpanded) View.VISIBLE else View.GONE
        binding.toggleFiltersButton.visibility = if (state.moduleVisible) View.VISIBLE else View.GONE
        binding.toggleFiltersButton.text = if (filtersExpanded) {
            getString(R.string.planning_filter_button_close)
        } else {
            getString(R.string.planning_filter_button_open)
        }
        // The format arguments are visible rows, visible events, total rows and total events, in
        // that order.
        binding.planningFilterCounterText.text = getString(
            R.string.planning_filter_counter,
            state.visibleRowCount,
            state.visibleEventCount,
            state.totalRowCount,
            state.totalEventCount
        )
        val checkedMode = when (state.selectedMode) {
            PlanningCalendarMode.DAILY -> R.id.modeDailyButton
            PlanningCalendarMode.WEEKLY -> R.id.modeWeeklyButton
            PlanningCalendarMode.MONTHLY -> R.id.modeMonthlyButton
            PlanningCalendarMode.ANNUAL -> R.id.modeAnnualButton
        }
        // check is called only when the group is out of sync. That call fires the toggle listener,
        // which passes the state's own mode back to setMode.
        if (binding.viewModeGroup.checkedButtonId != checkedMode) {
            binding.viewModeGroup.check(checkedMode)
        }

        // A row only counts as renderable if it has at least one event. If no row has events, the
        // timeline headers are cleared and the recycler is hidden, even though the adapter still
        // receives the rows.
        val hasRenderable = state.rows.any { it.events.isNotEmpty() }
        lastHasRenderableRows = hasRenderable
        lastHeaderSegments = state.headerSegments
        if (hasRenderable) {
            renderHeaderSegments(state.headerSegments, binding.timelineHeaderContainer)
            renderHeaderSegments(state.headerSegments, binding.stickyTimelineHeaderContainer)
        } else {
            binding.timelineHeaderContainer.removeAllViews()
            binding.stickyTimelineHeaderContainer.removeAllViews()
        }
        // The adapter always gets the rows together with the time window, the mode and the same
        // header segments, so row layout can line up with the header weights.
        rowAdapter.submit(
            rows = state.rows,
            config = PlanningTimelineConfig(
                windowStartTs = state.windowStartTs,
                windowEndTs = state.windowEndTs,
                mode = state.selectedMode,
                segments = state.headerSegments
            )
        )
        binding.planningRowsRecycler.visibility = if (state.moduleVisible && hasRenderable) View.VISIBLE else View.GONE
        // The empty message shows only when the module is visible and the message is not blank.
        binding.emptyText.visibility = if (state.moduleVisible && state.emptyMessage.isNullOrBlank().not()) View.VISIBLE else View.GONE
        binding.emptyText.text = state.emptyMessage ?: getString(R.string.planning_empty_default)
        runAdapter.submitList(state.lastRuns)
        exportAdapter.submitList(state.exports)
        // The empty hints for runs and exports depend only on their own lists, not on
        // moduleVisible.
        binding.planningRunsEmptyText.visibility = if (state.lastRuns.isEmpty()) View.VISIBLE else View.GONE
        binding.planningExportsEmptyText.visibility = if (state.exports.isEmpty()) View.VISIBLE else View.GONE

        // Cached data is shown offline; reload as soon as a network becomes available.
        awaitingNetworkResync = state.isUsingOfflineCache
        // This must run after the last* fields above are updated, because it reads them.
        updateStickyTimelineHeaderVisibility()
    }

    /**
     * Panel visibility is set here without checking moduleVisible. The next render applies
     * moduleVisible again.
     */
    private fun setFiltersExpanded(expanded: Boolean) {
        filtersExpanded = expanded
        binding.planningFiltersPanel.visibility = if (expanded) View.VISIBLE else View.GONE
        binding.toggleFiltersButton.text = if (expanded) {
            getString(R.string.planning_filter_button_close)
        } else {
            getString(R.string.planning_filter_button_open)
        }
    }

    /**
     * The flag makes repeated onStart calls harmless. If registration throws, the flag stays false
     * and the next onStart tries again.
     */
    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        val registered = runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            true
        }.getOrDefault(false)
        networkCallbackRegistered = registered
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        // Errors on release are ignored, and the flag is cleared either way so that registration
        // can happen again.
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
        networkCallbackRegistered = false
    }

    /**
     * From API 33 onward, the receiver is registered as not exported, so only broadcasts from
     * within the app reach it. Older versions use the overload without flags. Failure leaves the
     * flag false, so onStart retries later.
     */
    private fun registerPlanningRefreshReceiver() {
        if (planningRefreshReceiverRegistered) return
        val filter = IntentFilter("com.solbevan.mobile.ACTION_PLANNING_REFRESH_REQUESTED")
        val registered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    planningRefreshReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(planningRefreshReceiver, filter)
            }
            true
        }.getOrDefault(false)
        planningRefreshReceiverRegistered = registered
    }

    private fun unregisterPlanningRefreshReceiver() {
        if (!planningRefreshReceiverRegistered) return
        runCatching { unregisterReceiver(planningRefreshReceiver) }
        planningRefreshReceiverRegistered = false
    }

    /**
     * An empty list shows a single placeholder text instead of checkboxes. Otherwise each filter
     * gets one full-width checkbox that reports changes through its key.
     */
    private fun renderResourceFilters(filters: List<PlanningResourceFilterUi>) {
        binding.resourceFilterContainer.removeAllViews()
        if (filters.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = getString(R.string.planning_filter_no_resource)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
            }
            binding.resourceFilterContainer.addView(emptyText)
            return
        }

        filters.forEach { filter ->
            val checkbox = MaterialCheckBox(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                text = filter.label
                isChecked = filter.checked
                setOnCheckedChangeListener { _, isChecked ->
                    viewModel.setResourceFilterChecked(filter.key, isChecked)
                }
            }
            binding.resourceFilterContainer.addView(checkbox)
        }
    }

    /**
     * Unlike resource filters, this list gets no placeholder when empty. Types with no events are
     * dimmed to 0.65 alpha but stay clickable.
     */
    private fun renderEventTypeFilters(filters: List<PlanningEventTypeFilterUi>) {
        binding.eventTypeFilterContainer.removeAllViews()
        filters.forEach { filter ->
            val checkbox = MaterialCheckBox(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                text = labelForEventType(filter.type)
                isChecked = filter.checked
                alpha = if (filter.hasEvents) 1f else 0.65f
                setOnCheckedChangeListener { _, isChecked ->
                    viewModel.setEventTypeFilterChecked(filter.type, isChecked)
                }
            }
            binding.eventTypeFilterContainer.addView(checkbox)
        }
    }

    /**
     * The when is exhaustive over PlanningEventFilterType, so a new constant fails to compile
     * until a label is added here.
     */
    private fun labelForEventType(type: PlanningEventFilterType): String {
        return when (type) {
            PlanningEventFilterType.INTERVENTION -> getString(R.string.planning_filter_type_intervention)
            PlanningEventFilterType.UNAVAILABILITY -> getString(R.string.planning_filter_type_unavailability)
            PlanningEventFilterType.ASSIGNMENT -> getString(R.string.planning_filter_type_assignment)
        }
    }

    /**
     * Each segment becomes one TextView with zero width and the segment's weight, so the columns
     * share the container width in proportion to their weights.
     */
    private fun renderHeaderSegments(
        segments: List<PlanningHeaderSegmentUi>,
        targetContainer: LinearLayout
    ) {
        targetContainer.removeAllViews()
        if (segments.isEmpty()) return

        // With many segments only every n-th label (plus first and last) is shown.
        val step = when {
            segments.size > 40 -> 8
            segments.size > 25 -> 5
            segments.size > 14 -> 3
            else -> 1
        }
        segments.forEachIndexed { index, segment ->
            val header = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    segment.weight
                )
                text = when {
                    index == 0 -> segment.label
                    index == segments.lastIndex -> segment.label
                    index % step == 0 -> segment.label
                    else -> ""
                }
                gravity = Gravity.CENTER
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
                setTextColor(Color.parseColor("#4F6B8A"))
                setPadding(0, dp(2f), 0, dp(2f))
            }
            targetContainer.addView(header)
        }
    }

    // In landscape, the sticky header is shown once the timeline header scrolls under the top bar.
    private fun updateStickyTimelineHeaderVisibility() {
        // Outside landscape, or when there is no visible module or no renderable row, the sticky
        // row is simply hidden.
        val shouldShow = isLandscape() && lastModuleVisible && lastHasRenderableRows
        if (!shouldShow) {
            binding.stickyTimelineHeaderRow.visibility = View.GONE
            return
        }

        // The sticky container is filled only when it has no children while segments are cached,
        // so the sticky copy always has labels before it is shown.
        if (lastHeaderSegments.isNotEmpty() && binding.stickyTimelineHeaderContainer.childCount == 0) {
            renderHeaderSegments(lastHeaderSegments, binding.stickyTimelineHeaderContainer)
        }

        val timelineHeaderLocation = IntArray(2)
        val topBarLocation = IntArray(2)
        binding.timelineHeaderRow.getLocationOnScreen(timelineHeaderLocation)
        binding.topBar.getLocationOnScreen(topBarLocation)
        // Index 1 of each location is the on-screen top. Example: a top bar at y 0 with height 150
        // ends at 150, so a timeline header at y 140 makes the sticky row visible.
        val topBarBottom = topBarLocation[1] + binding.topBar.height
        binding.stickyTimelineHeaderRow.visibility =
            if (timelineHeaderLocation[1] < topBarBottom) View.VISIBLE else View.GONE
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun openFocusDatePicker() {
        val currentDate = viewModel.uiState.value.focusDate
        // DatePickerDialog uses months starting at 0, while LocalDate uses months starting at 1.
        // For example, March is passed in as 2 and the callback's 2 is turned back into 3.
        val picker = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                viewModel.setFocusDate(LocalDate.of(year, month + 1, dayOfMonth))
            },
            currentDate.year,
            currentDate.monthValue - 1,
            currentDate.dayOfMonth
        )
        picker.show()
    }

    private fun formatPeriodHeader(
        focusDate: LocalDate,
        mode: PlanningCalendarMode
    ): String {
        return when (mode) {
            PlanningCalendarMode.DAILY ->
                "Jour ${focusDate.format(dayHeaderFormatter)}"
            // The header spans Monday to Sunday of the week that holds the focus date. A Wednesday
            // gives the Monday two days before it and the Sunday four days after it, and a Monday
            // stays as the start.
            PlanningCalendarMode.WEEKLY -> {
                val weekStart = focusDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val weekEnd = weekStart.plusDays(6)
                "Sem ${weekStart.format(weekHeaderFormatter)}-${weekEnd.format(weekHeaderFormatter)}"
            }
            PlanningCalendarMode.MONTHLY ->
                "Mois ${formatMonthHeader(focusDate)}"
            PlanningCalendarMode.ANNUAL ->
                "Annee ${focusDate.year}"
        }
    }

    /**
     * Only the first character is title-cased, and only when it is lowercase. The rest of the
     * formatted month and year is left as it is.
     */
    private fun formatMonthHeader(focusDate: LocalDate): String {
        val raw = focusDate.format(monthHeaderFormatter)
        return raw.replaceFirstChar { character ->
            if (character.isLowerCase()) character.titlecase(Locale.FRANCE) else character.toString()
        }
    }

    private fun previousPeriodButtonLabel(mode: PlanningCalendarMode): String {
        return when (mode) {
            PlanningCalendarMode.DAILY -> getString(R.string.planning_prev_day_button)
            PlanningCalendarMode.WEEKLY -> getString(R.string.planning_prev_week_button)
            PlanningCalendarMode.MONTHLY -> getString(R.string.planning_prev_month_button)
            PlanningCalendarMode.ANNUAL -> getString(R.string.planning_prev_year_button)
        }
    }

    private fun nextPeriodButtonLabel(mode: PlanningCalendarMode): String {
        return when (mode) {
            PlanningCalendarMode.DAILY -> getString(R.string.planning_next_day_button)
            PlanningCalendarMode.WEEKLY -> getString(R.string.planning_next_week_button)
            PlanningCalendarMode.MONTHLY -> getString(R.string.planning_next_month_button)
            PlanningCalendarMode.ANNUAL -> getString(R.string.planning_next_year_button)
        }
    }

    /**
     * The product is truncated, not rounded. For example, 2 dp at a density of 2.625 gives 5.25,
     * which becomes 5 px.
     */
    private fun dp(value: Float): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * With a blank token, the user only sees a session toast and nothing is queued. Otherwise the
     * bearer token goes in the request header, and the system download notification stays visible
     * during and after the download.
     */
    internal fun downloadPlanningExport(downloadUrl: String, fileName: String) {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) {
            Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
            return
        }

        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setTitle(fileName)
            .addRequestHeader("Authorization", "Bearer $token")

        val downloadService = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadService.enqueue(request)
        Toast.makeText(this, getString(R.string.planning_export_started), Toast.LENGTH_SHORT).show()
    }

    /**
     * The factory closes over the repositories built in onCreate. It is only called when no
     * PlanningViewModel exists yet for this activity.
     */
    private class PlanningViewModelFactory(
        private val authRepository: AuthRepository,
        private val planningRepository: PlanningRepository,
        private val sessionManager: SessionManager
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom accepts the request when the requested class is PlanningViewModel
            // or one of its supertypes. Any other class throws IllegalArgumentException.
            if (modelClass.isAssignableFrom(PlanningViewModel::class.java)) {
                return PlanningViewModel(
                    authRepository = authRepository,
                    planningRepository = planningRepository,
                    sessionManager = sessionManager
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
