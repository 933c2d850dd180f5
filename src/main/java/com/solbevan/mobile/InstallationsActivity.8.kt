package com.solbevan.mobile

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsAdapter
import java.util.Calendar
import java.util.concurrent.CancellationException

class InstallationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationsBinding
    private lateinit var currentUser: AppUser

    lateinit var installationRepository: InstallationRepository

    private var selectedTab: ModuleTab = ModuleTab.SHEET
    /**
     * The year is never below 2019.
     */
    private var selectedYear: Int = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)

    private var selectedReportInstallationId: Long? = null
    private var selectedReportTechnician: String? = null
    private var selectedReportCategory: String? = null
    private var selectedReportSector: String? = null
    private var selectedReportCity: String? = null
    private var selectedReportSortOption: ReportSortOption = ReportSortOption.DATE_DESC

    private var reportRows: List<InstallationAllReportListItem> = emptyList()

    private var reportCurrentPage: Int = 1
    private var reportCanLoadMore: Boolean = false
    private var reportIsLoadingMore: Boolean = false
    private var reportRequestId: Long = 0L

    private val reportAdapter: InstallationAllReportsAdapter = InstallationAllReportsAdapter()

    private enum class ReportSortOption(@StringRes val labelRes: Int) {
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    private suspend fun refreshReportsInternal(
        requestId: Long,
        page: Int,
        append: Boolean,
        forceRefresh: Boolean
    ) {
        // Returns before any loading state is set, so nothing needs resetting.
        if (!currentUser.permissions.statisticsAccess.canView()) return

        if (append) {
            reportIsLoadingMore = true
        } else {
            setLoading(true)
            showError(null)
        }

        try {
            val result = installationRepository.getAllInstallationReports(
                year = selectedYear,
                installationId = selectedReportInstallationId,
                technicianId = selectedReportTechnician,
                type = currentServerReportCategory(),
                sector = selectedReportSector,
                city = selectedReportCity,
                page = page,
                limit = 100,
                sort = currentServerReportSort(),
                forceRefresh = forceRefresh
            )
            // A newer request has started; drop this stale result.
            if (requestId != reportRequestId) return

            // Filter options come only from a full (non-append) load.
            if (!append) {
                applyReportServerFilterOptions(result.filters)
            }

            val mappedRows = result.reports.map { it.toReportListItem() }
            val nextRows = if (append) {
                // Rows are keyed by folder, id, number and date; the first occurrence wins, so
                // already shown rows keep their place and repeated page rows are dropped.
                val seen = HashSet<String>()
                (reportRows + mappedRows).filter { item ->
                    seen.add(
                        listOf(item.folder, item.reportId, item.reportNumero, item.reportDate)
                            .joinToString("|")
                    )
                }
            } else {
                mappedRows
            }

            reportRows = nextRows
            // The page never drops below the one requested, e.g. the server answering 0 for page 3
            // still records 3.
            reportCurrentPage = result.pagination.page.coerceAtLeast(page)
            reportCanLoadMore = result.pagination.hasNextPage

            if (!append) {
                refreshReportLocalFilterOptions(result.filters)
            }
            applyReportLocalProjection()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure from a superseded request is ignored.
            if (requestId != reportRequestId) return
            val message = error.message.orEmpty()
            if (handleCommonApiError(message)) return
            if (append) {
                // A failed append keeps the loaded rows but stops further paging.
                reportCanLoadMore = false
            } else {
                reportRows = emptyList()
                reportAdapter.submitList(emptyList())
                binding.reportsEmptyText.visibility = View.GONE
            }
            val fallback = message.ifBlank { getString(R.string.reports_all_error_generic) }
            showError(getString(R.string.operation_failed, fallback))
        } finally {
            // Only the request that is still current clears the loading flags; a stale request
            // leaves them to the newer one, which set them itself.
            if (requestId == reportRequestId) {
                if (append) {
                    reportIsLoadingMore = false
                } else {
                    setLoading(false)
                }
            }
        }
    }

    private fun currentServerReportCategory(): String {
        // Only the all-reports tab uses the chosen category; other tabs use their own, and null
        // becomes "all".
        return when {
            selectedTab == ModuleTab.ALL_REPORTS -> selectedReportCategory ?: "all"
            else -> selectedTab.category ?: "all"
        }
    }

    private fun currentServerReportSort(): String {
        return when (selectedReportSortOption) {
            // Only date and installation-code orders are sent; every other option requests
            // date_desc.
            ReportSortOption.DATE_ASC -> "date_asc"
            ReportSortOption.INSTALLATION_ASC -> "installation_code_asc"
            else -> "date_desc"
        }
    }

}
