/*
 * Normalizes and filters per-technician manual maintenance settings, both for the settings table
 * and for a run. buildManualRows merges saved rows with the technician list, and rowsForRun cleans
 * and filters rows before a run; both rely on isTechnicianAllowed and sanitizeSort. Technician
 * names and sort labels are compared after trimming, stripping accents and lowercasing, so
 * differently written forms of a name match. Sort values are always coerced to one of the fixed
 * labels, falling back to the first.
 */
package com.solbevan.mobile.presentation.maintenance

import com.solbevan.mobile.domain.model.MaintenanceManualOverrides
import com.solbevan.mobile.domain.model.MaintenanceManualRow
import com.solbevan.mobile.domain.model.MaintenanceTechnician
import java.text.Normalizer
import java.util.Locale

object MaintenanceManualPolicy {
    private val ALLOWED_SORT_VALUES = listOf(
        "Nom du bâtiment",
        "N° install",
        "N° postal",
        "Localité",
        "Visites"
    )
    /**
     * Maps each label's compact key back to its label, e.g. "N° install" becomes "ninstall", so
     * typed variants resolve to the canonical text. It must be declared after ALLOWED_SORT_VALUES,
     * which it reads when the object is initialized.
     */
    private val allowedSortKeys: Map<String, String> = ALLOWED_SORT_VALUES.associateBy { value ->
        normalizeSortKey(value)
    }

    /**
     * TECHNICIAN is always first, and each enabled flag appends its column in this fixed order.
     */
    fun visibleColumns(overrides: MaintenanceManualOverrides): List<ManualTableColumn> {
        val columns = mutableListOf(ManualTableColumn.TECHNICIAN)
        if (overrides.editActive) columns += ManualTableColumn.ACTIVE
        if (overrides.editExcel) columns += ManualTableColumn.EXCEL
        if (overrides.editPdf) columns += ManualTableColumn.PDF
        if (overrides.editEmail) columns += ManualTableColumn.EMAIL
        if (overrides.editEmailAddress) columns += ManualTableColumn.EMAIL_ADDRESS
        if (overrides.editSort) columns += ManualTableColumn.SORT
        if (overrides.addRemoveRows) columns += ManualTableColumn.ACTION
        return columns
    }

    fun filterAuthorizedRows(
        rows: List<MaintenanceManualRow>,
        allowedTechnicians: List<String>
    ): List<MaintenanceManualRow> {
        return rows.filter { row ->
            isTechnicianAllowed(row.technician, allowedTechnicians)
        }
    }

    fun buildManualRows(
        existingRows: List<MaintenanceManualRow>,
        technicians: List<MaintenanceTechnician>,
        allowedTechnicians: List<String>,
        keepExistingRowsWhenRunOnly: Boolean
    ): List<MaintenanceManualRow> {
        // Keyed by normalized name; if two saved rows normalize to the same name, the later one
        // wins.
        val existingByName = existingRows
            .filter { row -> row.technician.isNotBlank() }
            .associateBy { row -> normalizeTechnicianName(row.technician) }
        val authorizedTechnicians = technicians.filter { item ->
            isTechnicianAllowed(item.name, allowedTechnicians)
        }
        val authorizedExistingRows = filterAuthorizedRows(existingRows, allowedTechnicians)
        // With no authorized technician in the list, the saved authorized rows are returned
        // cleaned. Blank names never get this far, because isTechnicianAllowed rejects them.
        if (authorizedTechnicians.isEmpty()) {
            if (authorizedExistingRows.isEmpty()) return emptyList()
            return authorizedExistingRows.map { row ->
                row.copy(
                    technician = row.technician.trim(),
                    emailAddress = row.emailAddress.trim(),
                    sort = sanitizeSort(row.sort)
                )
            }
        }
        // Existing row settings take precedence over the technician defaults.
        val merged = authorizedTechnicians.map { technician ->
            val existing = existingByName[normalizeTechnicianName(technician.name)]
            // A technician without a saved row starts with every output off, and a blank saved
            // email address falls back to the technician's own email.
            MaintenanceManualRow(
                technician = technician.name.ifBlank {
                    existing?.technician.orEmpty()
                },
                active = existing?.active ?: false,
                excel = existing?.excel ?: false,
                pdf = existing?.pdf ?: false,
                email = existing?.email ?: false,
                emailAddress = existing?.emailAddress?.takeIf { it.isNotBlank() }
                    ?: technician.email,
                sort = existing?.sort ?: technician.sort
            ).let { row -> row.copy(sort = sanitizeSort(row.sort)) }
        }.toMutableList()
        // Saved rows whose technician is absent from the list are appended when the caller asks to
        // keep them, or when the merge produced fewer rows than were saved.
        if (keepExistingRowsWhenRunOnly || merged.size < authorizedExistingRows.size) {
            val authorizedByName = authorizedTechnicians
                .map { tech -> normalizeTechnicianName(tech.name) }
                .toSet()
            for (row in authorizedExistingRows) {
                if (normalizeTechnicianName(row.technician) !in authorizedByName) {
                    merged += row
                }
            }
        }
        // The final pass trims text, re-sanitizes the sort and drops rows whose technician ended
        // up blank.
        return merged
            .map { row ->
                row.copy(
                    technician = row.technician.trim(),
                    emailAddress = row.emailAddress.trim(),
                    sort = sanitizeSort(row.sort)
                )
            }
            .filter { row -> row.technician.isNotBlank() }
    }

    fun rowsForRun(
        rows: List<MaintenanceManualRow>,
        allowedTechnicians: List<String>
    ): List<MaintenanceManualRow> {
        return rows
            .map { row ->
                row.copy(
                    technician = row.technician.trim(),
                    emailAddress = row.emailAddress.trim(),
                    sort = sanitizeSort(row.sort)
                )
            }
            .filter { row -> row.technician.isNotBlank() }
            .filter { row ->
                isTechnicianAllowed(row.technician, allowedTechnicians)
            }
    }

    /**
     * An empty allow-list admits every non-blank name. Otherwise names must match ignoring case
     * and accents, e.g. " André" matches "andre".
     */
    fun isTechnicianAllowed(name: String, allowedTechnicians: List<String>): Boolean {
        val normalizedName = normalizeTechnicianName(name)
        if (normalizedName.isBlank()) return false
        if (allowedTechnicians.isEmpty()) return true
        return allowedTechnicians.any { allowed ->
            normalizeTechnicianName(allowed) == normalizedName
        }
    }

    fun allowedSortValues(): List<String> = ALLOWED_SORT_VALUES

    /**
     * Worked examples: "3" gives "N° postal". "0" misses index -1 and then gives "Nom du
     * bâtiment". "nom du batiment" matches by key. Unknown text gives the first label.
     */
    fun sanitizeSort(raw: String): String {
        if (raw.isBlank()) return ALLOWED_SORT_VALUES.first()
        val trimmed = raw.trim()
        // Numeric values are read as a 1-based index first, then as a 0-based one.
        trimmed.toIntOrNull()?.let { numeric ->
            ALLOWED_SORT_VALUES.getOrNull(numeric - 1)?.let { return it }
            ALLOWED_SORT_VALUES.getOrNull(numeric)?.let { return it }
        }
        return allowedSortKeys[normalizeSortKey(raw)] ?: ALLOWED_SORT_VALUES.first()
    }

    /**
     * Unlike sanitizeSort, this accepts no numeric index, only text that matches a label key.
     */
    fun isAllowedSort(raw: String): Boolean {
        if (raw.isBlank()) return false
        val key = normalizeSortKey(raw)
        return allowedSortKeys.containsKey(key)
    }

    /**
     * Decomposing to NFD and removing combining marks turns "é" into "e". Locale.ROOT makes the
     * lowercasing independent of the device language.
     */
    fun normalizeTechnicianName(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        val normalized = Normalizer.normalize(trimmed, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        return normalized.lowercase(Locale.ROOT)
    }

    /**
     * Keeps only ASCII letters and digits after normalizing, so symbols such as "°" and spaces
     * disappear.
     */
    private fun normalizeSortKey(raw: String): String {
        return normalizeTechnicianName(raw).replace("[^a-z0-9]+".toRegex(), "")
    }
}
