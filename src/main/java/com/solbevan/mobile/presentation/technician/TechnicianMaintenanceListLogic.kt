/*
 * Filters, sorts and text-searches a technician's maintenance installations and completed
 * maintenance items for a list screen. filterInstallations runs one lazy chain. In LOCAL mode it
 * first hides installations whose in-effect transfer goes to someone else, then keeps those in an
 * allowed sector or assigned to the technician. In every mode it then applies the tab, the date
 * window and the text search, sorts by tab, and in LOCAL mode caps results at 30 when a date
 * filter is active. Dates arrive as strings in mixed formats and pass through parseFlexibleDate;
 * an unparseable date becomes null, which fails every date window except ALL and sorts last.
 * Identifiers, sectors and queries all go through normalizeForSearch, so case, accents and
 * punctuation never affect matching.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDateFilter
import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceListTab
import com.solbevan.mobile.domain.model.MaintenanceSearchMode
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlin.math.abs

object TechnicianMaintenanceListLogic {
    /**
     * Non-LOCAL modes skip the transfer and sector/assignment checks but still apply tab, date and
     * search. For example, LOCAL with THIS_WEEK and 45 matches returns the first 30 in sort order.
     */
    fun filterInstallations(
        installations: List<MaintenanceInstallation>,
        allowedSectors: List<String>,
        currentTechnicianIdentifiers: List<String> = emptyList(),
        searchMode: MaintenanceSearchMode,
        tab: MaintenanceListTab,
        query: String,
        dateFilter: MaintenanceDateFilter,
        now: LocalDate = LocalDate.now()
    ): List<MaintenanceInstallation> {
        // Blank sectors are dropped, so an installation with an empty sector, which normalizes to
        // an empty string, never matches through this set.
        val normalizedSectors = allowedSectors
            .map(::normalizeForSearch)
            .filter { it.isNotBlank() }
            .toSet()
        val normalizedTechnicianIdentifiers = currentTechnicianIdentifiers
            .map(::normalizeForSearch)
            .filter { it.isNotBlank() }
            .distinct()
        val normalizedQuery = normalizeForSearch(query)
        // tokenize normalizes internally, so it takes the raw query rather than normalizedQuery.
        val tokens = tokenize(query)

        val filtered = installations
            .asSequence()
            .filter { searchMode != MaintenanceSearchMode.LOCAL || isVisibleForCurrentMaintenanceTransfer(it, normalizedTechnicianIdentifiers, now) }
            .filter {
                // Either condition is enough: an installation outside the allowed sectors still
                // shows when it is assigned to the technician.
                searchMode != MaintenanceSearchMode.LOCAL ||
                    normalizedSectors.contains(normalizeForSearch(it.sector)) ||
                    matchesTechnicianAssignment(it, normalizedTechnicianIdentifiers)
            }
            .filter { matchesTab(it, tab) }
            .filter { matchesDateFilter(resolvePriorityDate(it, tab), dateFilter, now) }
            .filter { matchesSearch(it, normalizedQuery, tokens) }
            .toList()

        val sorted = when (tab) {
            MaintenanceListTab.TODO -> filtered.sortedWith(todoComparator())
            MaintenanceListTab.DONE -> filtered.sortedWith(doneComparator())
        }

        return when {
            searchMode == MaintenanceSearchMode.LOCAL && dateFilter != MaintenanceDateFilter.ALL -> sorted.take(30)
            else -> sorted
        }
    }

    /**
     * Prefers the first selected id in visible order; if none of the selected ids is visible,
     * falls back to the set's first element; returns 0 when nothing is selected. For example,
     * visible ids 5, 7, 9 with selection {9, 7} give 7.
     */
    fun computeTemplateInstallationId(
        visibleInstallations: List<MaintenanceInstallation>,
        selectedInstallationIds: Set<Long>
    ): Long {
        if (selectedInstallationIds.isEmpty()) return 0L
        return visibleInstallations.firstOrNull { it.id in selectedInstallationIds }?.id
            ?: selectedInstallationIds.firstOrNull()
            ?: 0L
    }

    fun canUseMultiMaintenance(
        searchMode: MaintenanceSearchMode,
        tab: MaintenanceListTab,
        multiMaintenanceEnabled: Boolean
    ): Boolean = multiMaintenanceEnabled &&
        searchMode in listOf(MaintenanceSearchMode.LOCAL, MaintenanceSearchMode.EXTERNAL) &&
        tab == MaintenanceListTab.TODO

    fun countTodoInstallations(
        installations: List<MaintenanceInstallation>,
        allowedSectors: List<String>,
        currentTechnicianIdentifiers: List<String> = emptyList()
    ): Int = filterInstallations(
        installations = installations,
        allowedSectors = allowedSectors,
        currentTechnicianIdentifiers = currentTechnicianIdentifiers,
        searchMode = MaintenanceSearchMode.LOCAL,
        tab = MaintenanceListTab.TODO,
        query = "",
        dateFilter = MaintenanceDateFilter.ALL
    ).size

    /**
     * Applies the date window first, then text search, then sorts newest first with undated items
     * last.
     */
    fun filterDoneMaintenances(
        items: List<MaintenanceDoneItem>,
        query: String,
        dateFilter: MaintenanceDateFilter,
        now: LocalDate = LocalDate.now()
    ): List<MaintenanceDoneItem> {
        val normalizedQuery = normalizeForSearch(query)
        val tokens = tokenize(query)
        return items
            .asSequence()
            .filter { matchesDoneDateFilter(it, dateFilter, now) }
            .filter { matchesDoneSearch(it, normalizedQuery, tokens) }
            .sortedWith(doneMaintenanceComparator())
            .toList()
    }

    fun resolvePriorityDate(
        installation: MaintenanceInstallation,
        tab: MaintenanceListTab
    ): LocalDate? = when (tab) {
        MaintenanceListTab.TODO -> listOf(
            installation.theoreticalDate,
            installation.nextMaintenanceDate,
            installation.lastMaintenanceDate,
            installation.maintenanceDate
        )
        MaintenanceListTab.DONE -> listOf(
            installation.lastMaintenanceDate,
            installation.theoreticalDate,
            installation.nextMaintenanceDate,
            installation.maintenanceDate
        )
    }.firstNotNullOfOrNull(::parseFlexibleDate)

    private fun matchesTab(installation: MaintenanceInstallation, tab: MaintenanceListTab): Boolean = when (tab) {
        MaintenanceListTab.TODO -> installation.maintenanceContractActive != false && hasPendingMaintenance(installation)
        // An installation with no last date still counts as done when its yearly done count parses
        // above 0.
        MaintenanceListTab.DONE -> !installation.lastMaintenanceDate.isBlank() || parseIntCompat(installation.maintenanceDoneThisYear) > 0
    }

    /**
     * Not pending when the target is exactly "0" with no next index and no theoretical date.
     * Otherwise a target of 0 or less (including blank or unparseable) always counts as pending.
     * For example, target "2" with done "1" is pending, and with done "2" it is not; target "0"
     * with a theoretical date is pending.
     */
    private fun hasPendingMaintenance(installation: MaintenanceInstallation): Boolean {
        if (
            installation.maintenanceVisitsTarget.trim() == "0" &&
            installation.nextMaintenanceIndex.isBlank() &&
            installation.theoreticalDate.isBlank()
        ) {
            return false
        }
        val target = parseIntCompat(installation.maintenanceVisitsTarget)
        val done = parseIntCompat(installation.maintenanceDoneThisYear)
        return target <= 0 || done < target
    }

    /**
     * A null date fails every window except ALL.
     */
    private fun matchesDateFilter(
        date: LocalDate?,
        filter: MaintenanceDateFilter,
        now: LocalDate
    ): Boolean = when (filter) {
        MaintenanceDateFilter.ALL -> true
        // Strictly before today, so an item due today is not overdue.
        MaintenanceDateFilter.OVERDUE -> date != null && date.isBefore(now)
        MaintenanceDateFilter.THIS_WEEK -> {
            // Moves to the Monday of the current ISO week, going back six days when now is a
            // Sunday; both ends of the week are inclusive.
            val monday = now.with(DayOfWeek.MONDAY)
            val sunday = monday.plusDays(6)
            date != null && !date.isBefore(monday) && !date.isAfter(sunday)
        }
        MaintenanceDateFilter.THIS_MONTH -> date != null && date.year == now.year && date.month == now.month
        // Inclusive on both ends: today through today plus 30 days.
        MaintenanceDateFilter.NEXT_30 -> date != null && !date.isBefore(now) && !date.isAfter(now.plusDays(30))
    }

    private fun matchesSearch(
        installation: MaintenanceInstallation,
        normalizedQuery: String,
        tokens: List<String>
    ): Boolean {
        // A query made only of punctuation also normalizes to blank and matches everything.
        if (normalizedQuery.isBlank()) return true
        val activeTransfer = installation.activeMaintenanceTransfer
        // The note field falls back to personalNote only when the note is blank; both are never
        // searched together.
        val searchableText = normalizeForSearch(
            listOf(
                installation.code,
                installation.name,
                installation.sector,
                installation.address,
                installation.city,
                installation.postalCode,
                installation.observationPda,
                installation.accessInfo,
                installation.accesBatiment,
                installation.digicode,
                installation.assignedTechnicianCode,
                installation.assignedTechnicianName,
                installation.maintenanceAssignmentLabel,
                installation.maintenanceAssignmentUntil,
                activeTransfer?.operatorCode.orEmpty(),
                activeTransfer?.operatorName.orEmpty(),
                activeTransfer?.startsOn.orEmpty(),
                activeTransfer?.endsOn.orEmpty(),
                installation.note.ifBlank { installation.personalNote }
            ).joinToString(" ")
        )
        // The whole-query substring test runs first, so a multi-word phrase matches even when one
        // of its words would fail the fuzzy check.
        if (searchableText.contains(normalizedQuery)) return true
        val words = searchableText.split(' ')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // Every query token must match some word, exactly as a substring or within the fuzzy distance.
        return tokens.all { token ->
            val maxDistance = fuzzyDistanceLimit(token)
            // For example, the 9-letter token "radiateur" allows distance 2, so it still matches
            // the word "radiatuer".
            words.any { word ->
                word.contains(token) || levenshteinDistance(token, word, maxDistance) <= maxDistance
            }
        }
    }

    /**
     * A transfer targeting the current user matches at once, even with no identifiers and without
     * any check of the transfer dates.
     */
    private fun matchesTechnicianAssignment(
        installation: MaintenanceInstallation,
        normalizedTechnicianIdentifiers: List<String>
    ): Boolean {
        val activeTransfer = installation.activeMaintenanceTransfer
        if (activeTransfer?.isCurrentUserTarget == true) return true
        if (normalizedTechnicianIdentifiers.isEmpty()) return false
        // Blank values are removed so an empty field cannot match through the substring test in
        // assignmentMatchesIdentifier.
        val assignedValues = listOf(
            installation.assignedTechnicianCode,
            installation.assignedTechnicianName,
            installation.maintenanceAssignmentLabel,
            activeTransfer?.operatorCode.orEmpty(),
            activeTransfer?.operatorName.orEmpty()
        )
            .map(::normalizeForSearch)
            .filter { it.isNotBlank() }
        if (assignedValues.isEmpty()) return false
        return assignedValues.any { assignedValue ->
            normalizedTechnicianIdentifiers.any { identifier -> assignmentMatchesIdentifier(assignedValue, identifier) }
        }
    }

    /**
     * Visible when there is no transfer, when the transfer is outside its dates, or when it
     * targets the current user. Otherwise the installation is visible only if the transfer
     * operator matches one of the technician's identifiers, so with no identifiers it stays hidden
     * while the transfer runs.
     */
    private fun isVisibleForCurrentMaintenanceTransfer(
        installation: MaintenanceInstallation,
        normalizedTechnicianIdentifiers: List<String>,
        now: LocalDate
    ): Boolean {
        val transfer = installation.activeMaintenanceTransfer ?: return true
        if (!isTransferInEffect(transfer.startsOn, transfer.endsOn, now)) return true
        if (transfer.isCurrentUserTarget) return true
        val operatorValues = listOf(transfer.operatorCode, transfer.operatorName)
            .map(::normalizeForSearch)
            .filter { it.isNotBlank() }
        if (normalizedTechnicianIdentifiers.isEmpty() || operatorValues.isEmpty()) return false
        return operatorValues.any { operatorValue ->
            normalizedTechnicianIdentifiers.any { identifier -> assignmentMatchesIdentifier(operatorValue, identifier) }
        }
    }

    /**
     * Both bounds are inclusive. A blank or unparseable bound is treated as open, so a start date
     * with no end means the transfer is in effect from that start onward.
     */
    private fun isTransferInEffect(startsOn: String, endsOn: String, now: LocalDate): Boolean {
        val startDate = parseFlexibleDate(startsOn)
        val endDate = parseFlexibleDate(endsOn)
        if (startDate != null && now.isBefore(startDate)) return false
        if (endDate != null && now.isAfter(endDate)) return false
        return true
    }

    /**
     * The contains test works on characters, so a shorter value matches inside a longer word in
     * either direction.
     */
    private fun assignmentMatchesIdentifier(assignedValue: String, identifier: String): Boolean {
        if (assignedValue == identifier) return true
        if (assignedValue.contains(identifier) || identifier.contains(assignedValue)) return true

        // Otherwise one value's words must all appear among the other's.
        val assignedWords = assignedValue.split(' ').filter { it.isNotBlank() }.toSet()
        val identifierWords = identifier.split(' ').filter { it.isNotBlank() }.toSet()
        if (assignedWords.isEmpty() || identifierWords.isEmpty()) return false
        return identifierWords.all { it in assignedWords } || assignedWords.all { it in identifierWords }
    }

    /**
     * Uses the same two-stage match as matchesSearch, over the done-item fields.
     */
    private fun matchesDoneSearch(
        item: MaintenanceDoneItem,
        normalizedQuery: String,
        tokens: List<String>
    ): Boolean {
        if (normalizedQuery.isBlank()) return true
        val searchableText = normalizeForSearch(
            listOf(
                item.installationCode,
                item.installationName,
                item.sector,
                item.postalCode,
                item.city,
                item.reportNumber,
                item.reportExternalKey,
                item.sourceLabel,
                item.operatorName
            ).joinToString(" ")
        )
        if (searchableText.contains(normalizedQuery)) return true
        val words = searchableText.split(' ')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        return tokens.all { token ->
            val maxDistance = fuzzyDistanceLimit(token)
            words.any { word ->
                word.contains(token) || levenshteinDistance(token, word, maxDistance) <= maxDistance
            }
        }
    }

    /**
     * Unless the filter is ALL, items without a parseable date are excluded.
     */
    private fun matchesDoneDateFilter(
        item: MaintenanceDoneItem,
        filter: MaintenanceDateFilter,
        now: LocalDate
    ): Boolean {
        if (filter == MaintenanceDateFilter.ALL) return true
        val date = parseDoneDate(item) ?: return false
        return when (filter) {
            MaintenanceDateFilter.ALL -> true
            // Every dated done item passes OVERDUE.
            MaintenanceDateFilter.OVERDUE -> true
            MaintenanceDateFilter.THIS_WEEK -> {
                val monday = now.with(DayOfWeek.MONDAY)
                val sunday = monday.plusDays(6)
                !date.isBefore(monday) && !date.isAfter(sunday)
            }
            MaintenanceDateFilter.THIS_MONTH -> date.year == now.year && date.month == now.month
            // For done items this window looks back: from 30 days ago through today, both
            // inclusive.
            MaintenanceDateFilter.NEXT_30 -> !date.isBefore(now.minusDays(30)) && !date.isAfter(now)
        }
    }

    private fun parseDoneDate(item: MaintenanceDoneItem): LocalDate? {
        // eventDateLabel is parsed only when eventDate is missing or unparseable.
        return parseFlexibleDate(item.eventDate) ?: parseFlexibleDate(item.eventDateLabel)
    }

    /**
     * Nulls sort after all dates.
     */
    private fun compareDateAscending(left: LocalDate?, right: LocalDate?): Int = when {
        left == null && right == null -> 0
        left == null -> 1
        right == null -> -1
        else -> left.compareTo(right)
    }

    /**
     * Reverses only the date order; nulls still sort last.
     */
    private fun compareDateDescending(left: LocalDate?, right: LocalDate?): Int = when {
        left == null && right == null -> 0
        left == null -> 1
        right == null -> -1
        else -> right.compareTo(left)
    }

    /**
     * Compares the normalized forms, so case and accents do not change the order.
     */
    private fun compareText(left: String, right: String): Int =
        normalizeForSearch(left).compareTo(normalizeForSearch(right))

    // Tokens with digits and short tokens must match exactly.
    private fun fuzzyDistanceLimit(token: String): Int = when {
        token.any(Char::isDigit) -> 0
        token.length <= 3 -> 0
        // For example, "b12" gets 0, "pompe" gets 1 and "radiateur" gets 2.
        token.length <= 7 -> 1
        else -> 2
    }

    // Returns maxDistance + 1 as soon as the distance is known to exceed maxDistance.
    private fun levenshteinDistance(left: String, right: String, maxDistance: Int): Int {
        if (left == right) return 0
        // The length difference is a lower bound on the distance, so larger gaps return
        // immediately without running the table.
        if (abs(left.length - right.length) > maxDistance) return maxDistance + 1
        // These can return a value above maxDistance; callers only compare the result against the
        // limit.
        if (left.isEmpty()) return right.length
        if (right.isEmpty()) return left.length
        // Two rolling rows of the edit table: previous[j] is the distance between the first i
        // letters of left and the first j letters of right.
        var previous = IntArray(right.length + 1) { it }
        var current = IntArray(right.length + 1)
        left.indices.forEach { i ->
            current[0] = i + 1
            var rowMinimum = current[0]
            right.indices.forEach { j ->
                val substitutionCost = if (left[i] == right[j]) 0 else 1
                val insertion = current[j] + 1
                val deletion = previous[j + 1] + 1
                val substitution = previous[j] + substitutionCost
                current[j + 1] = minOf(insertion, deletion, substitution)
                rowMinimum = minOf(rowMinimum, current[j + 1])
            }
            // Row minimums never decrease in later rows, so once a whole row exceeds the limit,
            // the final distance cannot be within it.
            if (rowMinimum > maxDistance) return maxDistance + 1
            // The row is copied because current is overwritten on the next pass; sharing the array
            // would corrupt previous.
            previous = current.copyOf()
        }
        return previous[right.length]
    }

    /**
     * Accepts a comma as the decimal mark and truncates decimals: "2" gives 2 and "2,5" gives 2,
     * while blank or non-numeric text gives 0.
     */
    private fun parseIntCompat(value: String): Int =
        value.trim().replace(',', '.').toIntOrNull() ?: value.trim().replace(',', '.').toDoubleOrNull()?.toInt() ?: 0

    /**
     * Lowercases, decomposes with NFD and strips combining marks, then collapses runs of
     * non-alphanumerics into single spaces. For example, " Rue de l'Église-Nord " becomes "rue de
     * l eglise nord". Java's \p{Alnum} is ASCII-only here, so letters that do not decompose to
     * ASCII become separators.
     */
    fun normalizeForSearch(value: String): String {
        val lowered = value.trim().lowercase()
        if (lowered.isBlank()) return ""
        return Normalizer.normalize(lowered, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .replace("[^\\p{Alnum}]+".toRegex(), " ")
            .trim()
            .replace("\\s+".toRegex(), " ")
    }

    /**
     * Returns distinct normalized words; a blank or punctuation-only value gives an empty list.
     */
    private fun tokenize(value: String): List<String> =
        normalizeForSearch(value)
            .split(' ')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Anything after a 'T' or a space is dropped first, so timestamps parse as their date part;
     * eight-digit strings fall through to BASIC_ISO_DATE.
     */
    fun parseFlexibleDate(raw: String): LocalDate? {
        val value = raw.trim()
        if (value.isBlank()) return null
        val normalized = value.substringBefore('T').substringBefore(' ').trim()
        val formatters = listOf(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("dd/MM/yyyy"),
            DateTimeFormatter.ofPattern("dd.MM.yyyy"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.BASIC_ISO_DATE
        )
        // Formatters are tried in list order and the first successful parse returns; failures are
        // swallowed, and null is returned after the last one fails.
        formatters.forEach { formatter ->
            try {
                return LocalDate.parse(normalized, formatter)
            } catch (_: DateTimeParseException) {
            }
        }
        return null
    }

    /**
     * Newest date first with undated entries last; ties are broken by normalized code, then
     * normalized name.
     */
    private fun doneComparator(): Comparator<MaintenanceInstallation> = Comparator { left, right ->
        val dateComparison = compareDateDescending(
            resolvePriorityDate(left, MaintenanceListTab.DONE),
            resolvePriorityDate(right, MaintenanceListTab.DONE)
        )
        if (dateComparison != 0) dateComparison else {
            val codeComparison = compareText(left.code, right.code)
            if (codeComparison != 0) codeComparison else compareText(left.name, right.name)
        }
    }

    /**
     * Earliest date first, so overdue items lead and undated ones go last; ties are broken by
     * code, then name.
     */
    private fun todoComparator(): Comparator<MaintenanceInstallation> = Comparator { left, right ->
        val dateComparison = compareDateAscending(
            resolvePriorityDate(left, MaintenanceListTab.TODO),
            resolvePriorityDate(right, MaintenanceListTab.TODO)
        )
        if (dateComparison != 0) dateComparison else {
            val codeComparison = compareText(left.code, right.code)
            if (codeComparison != 0) codeComparison else compareText(left.name, right.name)
        }
    }

    /**
     * Newest event first with undated items last, then by report number, then by installation
     * code.
     */
    private fun doneMaintenanceComparator(): Comparator<MaintenanceDoneItem> = Comparator { left, right ->
        val dateComparison = compareDateDescending(parseDoneDate(left), parseDoneDate(right))
        if (dateComparison != 0) dateComparison else {
            val reportComparison = compareText(left.reportNumber, right.reportNumber)
            if (reportComparison != 0) reportComparison else compareText(left.installationCode, right.installationCode)
        }
    }
}
