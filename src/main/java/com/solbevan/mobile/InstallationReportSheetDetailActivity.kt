/*
 * Loads one installation report sheet and shows it as plain text lines. The report is identified
 * by intent extras, and the same extras serve both the cache key and the repository call. `load`
 * always reads the cache first and then queries the server. `render` is the single place that
 * fills the screen: it stores the sheet in `detail` and rebuilds the content container for
 * whichever tab `selectedTab` names, so a tab change redraws the stored sheet without reloading. A
 * 401 ends the session and opens login. Any other failure leaves a rendered sheet in place.
 */
package com.solbevan.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationReportSheetDetailBinding
import com.solbevan.mobile.domain.model.InstallationReportMaterialLine
import com.solbevan.mobile.domain.model.InstallationReportSheetDetail
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One report sheet in tabs (summary, fields, checklist, materials, photos). The sheet comes through
 * the repository member the sync warmers fill: the copy they cached shows at once, then the
 * server's answer replaces it. When neither can be had, the error shows with a retry button.
 */
class InstallationReportSheetDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationReportSheetDetailBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var installationRepository: InstallationRepository

    /**
     * The last sheet rendered, cached or fetched. It stays null until one arrives, and `load`
     * checks it to decide whether a failure shows the error card.
     */
    private var detail: InstallationReportSheetDetail? = null
    /**
     * Index of the tab on screen. `render` treats 0 to 3 as summary, fields, checklist and
     * materials, and 4 or anything higher as photos.
     */
    private var selectedTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstallationReportSheetDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // One RemoteApiService and one SessionManager are shared by both repositories for this
        // activity.
        val sessionManager = SessionManager(this)
        val api = RemoteApiService()
        authRepository = AuthRepository(api, sessionManager)
        installationRepository = InstallationRepository(this, api, sessionManager)

        // Falls back to the default title when the launching row gave no label or a blank one.
        binding.titleText.text = extra(EXTRA_HEADER_LABEL).ifBlank { getString(R.string.reports_detail_default_title) }
        // Joins type, technician and formatted date with " · ", dropping blanks. For example, a
        // type with a blank technician and no date gives the type alone, and three blanks give an
        // empty subtitle.
        binding.subtitleText.text = listOf(
            extra(EXTRA_REPORT_TYPE),
            extra(EXTRA_TECHNICIEN_KEY),
            extra(EXTRA_REPORT_DATE).takeIf { it.isNotBlank() }?.let(InstallationAllReportsFormatter::formatDateFrCh).orEmpty()
        ).filter { it.isNotBlank() }.joinToString(" · ")
        binding.backButton.setOnClickListener { finish() }
        // Retry reruns the whole load, cache read included.
        binding.retryButton.setOnClickListener { load() }
        // The order of these tabs fixes the positions `render` switches on.
        listOf(
            R.string.reports_detail_tab_summary,
            R.string.reports_detail_tab_fields,
            R.string.reports_detail_tab_checklist,
            R.string.reports_detail_tab_materials,
            R.string.reports_detail_tab_photos
        ).forEach { binding.tabLayout.addTab(binding.tabLayout.newTab().setText(it)) }
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab = tab.position
                // Only redraws; nothing is fetched. Before any sheet arrives, a tab change just
                // records the position, and that position is used once a sheet renders.
                detail?.let(::render)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        load()
    }

    /**
     * A missing extra reads as an empty string, so callers test for blank rather than null.
     */
    private fun extra(name: String): String = intent.getStringExtra(name).orEmpty()

    private fun load() {
        val folder = extra(EXTRA_BASE_NAME)
        // A missing year reads as 0 and is passed on unchanged.
        val year = intent.getIntExtra(EXTRA_YEAR, 0)
        // Blank id, number or date become null, so the repository gets null rather than an empty
        // string for parts the launching row lacked.
        val reportId = extra(EXTRA_REPORT_ID).takeIf { it.isNotBlank() }
        val reportNumero = extra(EXTRA_REPORT_NUMERO).takeIf { it.isNotBlank() }
        val reportDate = extra(EXTRA_REPORT_DATE).takeIf { it.isNotBlank() }
        // Clears any earlier error and shows the content area before loading, so a retry starts
        // from a clean screen.
        showError(null)
        binding.loadingIndicator.isVisible = true
        lifecycleScope.launch {
            // The copy the warmers stored under the same key, shown before the server answers.
            val cacheKey = installationRepository.cacheReportSheetKey("all_sheet", folder, year, reportId, reportNumero, reportDate)
            // The read runs on the IO dispatcher and is scoped to the current user id. A missing
            // entry, or one without data, renders nothing and leaves `detail` null.
            withContext(Dispatchers.IO) {
                installationRepository.offlineCacheManager.read(
                    installationRepository.currentUserId(),
                    cacheKey,
                    InstallationReportSheetDetail::class.java
                )
            }?.data?.let(::render)
            try {
                // A successful fetch replaces whatever the cache showed, and `render` clears any
                // error.
                render(installationRepository.getAllInstallationReportSheetDetail(folder, year, reportId, reportNumero, reportDate))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A 401 triggers logout, opens login and finishes this screen. The return skips
                // the error display, while `finally` still hides the spinner.
                if (error is ApiHttpException && error.statusCode == 401) {
                    Toast.makeText(this@InstallationReportSheetDetailActivity, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                    authRepository.logout()
                    startActivity(Intent(this@InstallationReportSheetDetailActivity, LoginActivity::class.java))
                    finish()
                    return@launch
                }
                // A cached sheet stays on screen; the error shows only when there is nothing.
                if (detail == null) {
                    showError(
                        if (error is ApiHttpException && error.statusCode == 404) {
                            getString(R.string.reports_detail_not_found)
                        } else {
                            getString(R.string.reports_detail_error, error.message.orEmpty().ifBlank { "-" })
                        }
                    )
                }
            } finally {
                // Runs for every outcome, including the 401 return and cancellation.
                binding.loadingIndicator.isVisible = false
            }
        }
    }

    private fun showError(message: String?) {
        // The error card and the content scroll are exclusive: a message shows the card and hides
        // the content, and null does the reverse.
        binding.errorCard.isVisible = message != null
        binding.errorText.text = message.orEmpty()
        binding.contentScroll.isVisible = message == null
    }

    private fun render(sheet: InstallationReportSheetDetail) {
        // Stored before building the lines so a later tab change can redraw the same sheet.
        detail = sheet
        showError(null)
        val lines: List<String> = when (selectedTab) {
            // Summary lines: the category label, or the report type when the label is blank, then
            // technician, formatted date and server id. The resolution heading and its body always
            // appear, the body falling back to a placeholder. Observations are added under their
            // heading only when present.
            0 -> listOfNotNull(
                sheet.reportCategoryLabel.ifBlank { sheet.reportType }.takeIf { it.isNotBlank() },
                sheet.technicien.takeIf { it.isNotBlank() },
                sheet.reportDate.takeIf { it.isNotBlank() }?.let(InstallationAllReportsFormatter::formatDateFrCh),
                sheet.serviceReportId.takeIf { it.isNotBlank() }?.let { getString(R.string.reports_detail_server_id, it) },
                getString(R.string.reports_detail_resolution),
                sheet.resolution.ifBlank { getString(R.string.reports_detail_no_resolution) },
                sheet.observations.takeIf { it.isNotBlank() }?.let { "${getString(R.string.reports_detail_observations)}\n$it" }
            )
            // Report fields come first, then work-order fields, each as "label: value". The key
            // stands in for a blank label and "-" for a blank value, so an entry with blank label,
            // key "serie" and empty value reads "serie: -".
            1 -> (sheet.reportFields + sheet.workOrderFields).map { "${it.label.ifBlank { it.key }}: ${it.value.ifBlank { "-" }}" }
                .ifEmpty { listOf(getString(R.string.reports_detail_no_fields)) }
            2 -> sheet.checklistItems.map { item ->
                val mark = when (item.correct ?: item.checked) {
                    true -> "OK"
                    false -> "Non conforme"
                    null -> "-"
                }
                // Number and label are trimmed together so a blank number leaves no leading space.
                // Blank parts such as an empty note are dropped before joining.
                listOf("${item.number} ${item.label}".trim(), mark, item.note).filter { it.isNotBlank() }.joinToString(" · ")
            }.let { items ->
                if (items.isEmpty()) listOf(getString(R.string.reports_detail_no_checklist))
                else listOfNotNull(sheet.checklistLabel.takeIf { it.isNotBlank() }) + items
            }
            // Lines with labor come first, then those without, all formatted by `materialText`.
            3 -> (sheet.materialLines + sheet.materialsWithoutLabor).map(::materialText)
                .ifEmpty { listOf(getString(R.string.reports_detail_no_materials)) }
            else -> sheet.photos.map { photo ->
                listOf(photo.title.ifBlank { photo.filename }, photo.capturedAt).filter { it.isNotBlank() }.joinToString(" · ")
                    .ifBlank { getString(R.string.reports_detail_photo_unavailable) }
            }.ifEmpty { listOf(getString(R.string.reports_detail_no_photos)) }
        }
        // Old lines are removed first, so each render replaces the content rather than adding to
        // it.
        binding.contentContainer.removeAllViews()
        lines.forEach { line ->
            binding.contentContainer.addView(TextView(this).apply {
                text = line
                // These values are raw pixels, not dp.
                setPadding(0, 8, 0, 8)
            })
        }
    }

    private fun materialText(line: InstallationReportMaterialLine): String {
        // Whole quantities drop their decimals: 2.0 shows as "2" and 2.5 as "2.5". A null quantity
        // omits the "x" part.
        val quantity = line.quantity?.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() }
        return listOfNotNull(
            line.articleNumber.takeIf { it.isNotBlank() },
            line.description.takeIf { it.isNotBlank() },
            quantity?.let { "x $it" }
        ).joinToString(" · ").ifBlank { "-" }
    }

    companion object {
        private const val EXTRA_LAUNCH_TYPE = "launch_type"
        private const val EXTRA_BASE_NAME = "base_name"
        private const val EXTRA_YEAR = "year"
        private const val EXTRA_REPORT_ID = "report_id"
        private const val EXTRA_REPORT_NUMERO = "report_numero"
        private const val EXTRA_REPORT_DATE = "report_date"
        private const val EXTRA_REPORT_TYPE = "report_type"
        private const val EXTRA_TECHNICIEN_KEY = "technicien_key"
        private const val EXTRA_HEADER_LABEL = "header_label"

        /**
         * launchType names the list the sheet was opened from ("all" or "installation"); baseName
         * is the report's folder, the technician's name when the row had none.
         */
        fun intent(
            context: Context,
            launchType: String,
            baseName: String,
            year: Int,
            reportId: String,
            reportNumero: String,
            reportDate: String,
            reportType: String,
            technicienKey: String,
            headerLabel: String
        ): Intent = Intent(context, InstallationReportSheetDetailActivity::class.java)
            .putExtra(EXTRA_LAUNCH_TYPE, launchType)
            .putExtra(EXTRA_BASE_NAME, baseName)
            .putExtra(EXTRA_YEAR, year)
            .putExtra(EXTRA_REPORT_ID, reportId)
            .putExtra(EXTRA_REPORT_NUMERO, reportNumero)
            .putExtra(EXTRA_REPORT_DATE, reportDate)
            .putExtra(EXTRA_REPORT_TYPE, reportType)
            .putExtra(EXTRA_TECHNICIEN_KEY, technicienKey)
            .putExtra(EXTRA_HEADER_LABEL, headerLabel)
    }
}
