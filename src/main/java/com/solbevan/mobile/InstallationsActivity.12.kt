package com.solbevan.mobile

import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalDate
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalPlan
import com.solbevan.mobile.domain.model.TechnicalData
import java.time.LocalDate
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class InstallationsActivity : AppCompatActivity() {
    private lateinit var currentUser: AppUser
    private lateinit var technicalDataRepository: TechnicalDataRepository
    private var sheetBinding: DialogEditInstallationBinding? = null
    private var selectedInstallation: InstallationListItem? = null
    private var sheetTechnicalRequestId: Long = 0

    private fun maintenanceTheoreticalFixedRows(
        item: InstallationListItem,
        plan: InstallationMaintenanceTheoreticalPlan?
    ): List<InstallationMaintenanceTheoreticalDate> {
        // Rows cover visit 1 up to the largest of the plan target, the item's parsed target and
        // the highest planned visit index. For example, targets 3 and 2 with a planned visit 4
        // give four rows.
        val byVisitIndex = (plan?.dates.orEmpty()).associateBy { it.visitIndex }
        val maxFromPlan = (plan?.dates?.maxOfOrNull { it.visitIndex } ?: 0)
        val fromTarget = plan?.visitsTarget ?: 0
        val fromItem = parseMaintenanceNumber(item.maintenanceVisitsTarget)?.toInt() ?: 0
        val total = maxOf(fromTarget, fromItem, maxFromPlan)
        if (total <= 0) return emptyList()
        // Visits with no planned entry get a blank row, so the numbering has no gaps.
        return (1..total).map { visitIndex ->
            byVisitIndex[visitIndex] ?: InstallationMaintenanceTheoreticalDate(visitIndex = visitIndex)
        }
    }

    private fun addMaintenanceTheoreticalFixedInputRow(
        container: LinearLayout,
        row: InstallationMaintenanceTheoreticalDate,
        isEditable: Boolean,
        topMarginDp: Int
    ) {
        // Converts dp to pixels. For example, 8dp at density 2.0 gives 16px.
        val verticalGap = (topMarginDp * resources.displayMetrics.density).toInt()
        val itemLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = verticalGap }
        }
        val labelView = TextView(this).apply {
            text = getString(R.string.installation_theoretical_visit_label, row.visitIndex)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        val inputsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // A stored zero or negative day or month is shown as an empty field.
        val dayValue = row.manualDay?.takeIf { it > 0 }?.toString().orEmpty()
        val monthValue = row.manualMonth?.takeIf { it > 0 }?.toString().orEmpty()
        val dayInput = theoreticalFixedEditText(
            hint = getString(R.string.day_short),
            value = dayValue,
            enabled = isEditable,
            tag = TheoreticalFixedInputTag(row.visitIndex, "day", dayValue)
        )
        val separator = TextView(this).apply {
            text = " / "
            textSize = 18f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val monthInput = theoreticalFixedEditText(
            hint = getString(R.string.month_short),
            value = monthValue,
            enabled = isEditable,
            tag = TheoreticalFixedInputTag(row.visitIndex, "month", monthValue)
        )
        inputsRow.addView(dayInput)
        inputsRow.addView(separator)
        inputsRow.addView(monthInput)
        itemLayout.addView(labelView)
        itemLayout.addView(inputsRow)
        container.addView(itemLayout)
    }

    private fun theoreticalFixedEditText(
        hint: String,
        value: String,
        enabled: Boolean,
        tag: TheoreticalFixedInputTag
    ): EditText {
        return EditText(this).apply {
            this.hint = hint
            setText(value)
            isEnabled = enabled
            this.tag = tag
            inputType = InputType.TYPE_CLASS_NUMBER
            // A number keyboard with at most two digits fits a day or month value.
            filters = arrayOf(InputFilter.LengthFilter(2))
            minWidth = (64 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(
                (72 * resources.displayMetrics.density).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun saveMaintenanceTheoreticalFixedDates(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        // The permission is checked before any input is read, so a locked sheet never reaches
        // validation.
        if (!currentUser.permissions.installationSheetTabs.canEditMaintenance()) {
            Toast.makeText(this, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
            return
        }
        // A validation error is shown as a toast with the visit label in front, and nothing is
        // saved.
        val dates = try {
            readMaintenanceTheoreticalFixedDates(dialogBinding)
        } catch (error: IllegalArgumentException) {
            Toast.makeText(this, error.message.orEmpty(), Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            saveTheoreticalFixedDatesAndNotify(dialogBinding, this@InstallationsActivity, item, dates)
        }
    }

    private fun readMaintenanceTheoreticalFixedDates(
        dialogBinding: DialogEditInstallationBinding
    ): List<InstallationMaintenanceTheoreticalDate> {
        val tagsByVisit = mutableMapOf<Int, MutableMap<String, TheoreticalFixedInputTag>>()
        val valuesByVisit = mutableMapOf<Int, MutableMap<String, String>>()
        // EditTexts without this tag are skipped. Day and month are grouped by their tagged visit
        // index and kind.
        dialogBinding.theoreticalFixedDatesContainer.collectEditTexts().forEach { input ->
            val tag = input.tag as? TheoreticalFixedInputTag ?: return@forEach
            tagsByVisit.getOrPut(tag.visitIndex) { mutableMapOf() }[tag.kind] = tag
            valuesByVisit.getOrPut(tag.visitIndex) { mutableMapOf() }[tag.kind] =
                input.text?.toString().orEmpty().trim()
        }
        // Output is ordered by visit index, whatever the order of the views.
        return tagsByVisit.keys.sorted().mapNotNull { visitIndex ->
            val raw = valuesByVisit[visitIndex].orEmpty()
            val tags = tagsByVisit[visitIndex].orEmpty()
            val day = raw["day"].orEmpty()
            val month = raw["month"].orEmpty()
            val originalDay = tags["day"]?.originalValue.orEmpty()
            val originalMonth = tags["month"]?.originalValue.orEmpty()
            // A visit is dropped only when it is blank now and was blank when the row was built.
            // Clearing a date that was set before still sends a row with null day and month.
            if (day.isBlank() && month.isBlank() && originalDay.isBlank() && originalMonth.isBlank()) {
                return@mapNotNull null
            }
            // Exactly one blank field is rejected. Both fields must be filled or both left empty.
            if (day.isBlank() xor month.isBlank()) {
                throw IllegalArgumentException(
                    getString(R.string.installation_theoretical_visit_label, visitIndex) +
                        ": jour et mois obligatoires ensemble."
                )
            }
            val dayInt = day.toIntOrNull()
            val monthInt = month.toIntOrNull()
            // Non-numeric text yields null and is not checked here. Only a full numeric pair goes
            // through date validation.
            if (dayInt != null && monthInt != null && !isValidDayMonth(dayInt, monthInt)) {
                throw IllegalArgumentException(
                    getString(R.string.installation_theoretical_visit_label, visitIndex) +
                        ": jour / mois invalide."
                )
            }
            InstallationMaintenanceTheoreticalDate(
                visitIndex = visitIndex,
                manualDay = dayInt,
                manualMonth = monthInt
            )
        }
    }

    /**
     * Searches depth-first through nested layouts, so inputs at any nesting depth are found.
     */
    private fun View.collectEditTexts(): List<EditText> {
        if (this is EditText) return listOf(this)
        val group = this as? ViewGroup ?: return emptyList()
        return buildList {
            repeat(group.childCount) { index -> addAll(group.getChildAt(index).collectEditTexts()) }
        }
    }

    /**
     * Validity is judged against the current year, so 29/2 passes only when that year is a leap
     * year.
     */
    private fun isValidDayMonth(day: Int, month: Int): Boolean {
        return runCatching {
            LocalDate.of(
                currentTheoreticalReferenceYear(),
                month,
                day
            )
        }.isSuccess
    }

    private fun currentTheoreticalReferenceYear(): Int =
        Calendar.getInstance().get(Calendar.YEAR).coerceIn(2000, 2100)

    private fun loadSheetTechnicalContext(
        editorBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        // Each load takes a new id. A response is bound only if no newer load has started since.
        sheetTechnicalRequestId += 1
        val requestId = sheetTechnicalRequestId
        bindSheetRows(
            editorBinding.technicalSummaryContainer,
            listOf(
                SheetRow(
                    label = "",
                    value = getString(R.string.installation_loading_sheet_details)
                )
            )
        )

        lifecycleScope.launch {
            try {
                val technicalData = technicalDataRepository.loadTechnicalData(item.id)
                // The same check runs after the suspend. By then the user may have picked another
                // installation or reopened the sheet with a new binding.
                if (!isCurrentSheetRequest(requestId, item, editorBinding)) return@launch
                bindTechnicalContext(
                    dialogBinding = editorBinding,
                    item = item,
                    technicalData = technicalData
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still stops when the lifecycle scope
                // ends, instead of being treated as a load failure.
                if (error is CancellationException) throw error
                if (!isCurrentSheetRequest(requestId, item, editorBinding)) return@launch
                // On failure the loading placeholder is replaced by no rows.
                bindSheetRows(editorBinding.technicalSummaryContainer, emptyList())
            }
        }
    }

    private fun isCurrentSheetRequest(
        requestId: Long,
        item: InstallationListItem,
        editorBinding: DialogEditInstallationBinding
    ): Boolean {
        return requestId == sheetTechnicalRequestId &&
            selectedInstallation?.id == item.id &&
            sheetBinding === editorBinding
    }

    private fun bindTechnicalContext(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem,
        technicalData: TechnicalData
    ) {
        val summaryRows = buildTechnicalSummaryRows(technicalData)
        bindSheetRows(dialogBinding.technicalSummaryContainer, summaryRows)
        if (summaryRows.isNotEmpty()) {
            // The empty-state text is only hidden here, never shown again. It relies on its
            // initial visibility in the layout.
            dialogBinding.technicalEmptyText.visibility = View.GONE
        }
        bindSheetRows(
            dialogBinding.maintenanceDetailsContainer,
            buildMaintenanceDetailRows(item, technicalData)
        )
        val interventionRows = buildInterventionContextRows(technicalData)
        bindSheetRows(dialogBinding.interventionContextContainer, interventionRows)
        if (interventionRows.isNotEmpty()) {
            dialogBinding.interventionEmptyText.visibility = View.GONE
        }
    }
}
