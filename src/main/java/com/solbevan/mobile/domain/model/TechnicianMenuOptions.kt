/*
 * Holds a technician's menu permissions as a list of allowed sectors plus one flags object per
 * section: maintenance, intervention, reminders, isolated report, safety study and work order. The
 * visibility checks combine a section's access flag with its sub-section flags, so a section with
 * access but nothing visible inside it still counts as hidden. normalize builds a fresh instance
 * from possibly null input, cleaning the sector list and carrying over only chosen flags per
 * section.
 */
package com.solbevan.mobile.domain.model

data class TechnicianMenuOptions(
    val allowedSectors: List<String> = emptyList(),
    val maintenance: TechnicianMaintenanceOptions =
        TechnicianMaintenanceOptions(),
    val intervention: TechnicianSectionOptions =
        TechnicianSectionOptions(),
    val reminders: TechnicianSectionOptions =
        TechnicianSectionOptions(),
    val isolatedReport: TechnicianSectionOptions =
        TechnicianSectionOptions(),
    val safetyStudy: TechnicianSectionOptions =
        TechnicianSectionOptions(),
    val workOrder: TechnicianSectionOptions =
        TechnicianSectionOptions()
) {
    fun canAccessMaintenanceMenu(): Boolean =
        maintenance.access && maintenance.hasAnyVisibleSubSection()

    fun canAccessRemindersMenu(): Boolean =
        reminders.access && (reminders.pending || reminders.history || reminders.create)

    /**
     * True when at least one section would show; isolatedReport and workOrder count on access
     * alone, while the others also need a visible sub-section.
     */
    fun hasAnyVisibleSection(): Boolean =
        listOf(
            maintenance.access && maintenance.hasAnyVisibleSubSection(),
            intervention.access && intervention.hasAnyVisibleSubSection(),
            reminders.access && reminders.hasAnyVisibleSubSection(),
            isolatedReport.access,
            safetyStudy.access && safetyStudy.hasAnyVisibleSubSection(),
            workOrder.access
        ).any { it }

    companion object {
        /**
         * Returns the default-constructed instance, so what it grants follows whatever defaults
         * the option classes declare.
         */
        fun noAccess(): TechnicianMenuOptions = TechnicianMenuOptions()

        /**
         * A null raw falls back to the default instance before cleaning.
         */
        fun normalize(raw: TechnicianMenuOptions?): TechnicianMenuOptions {
            val options = raw ?: TechnicianMenuOptions()
            return TechnicianMenuOptions(
                allowedSectors = options.allowedSectors
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinctBy { it.lowercase() },
                maintenance = TechnicianMaintenanceOptions(
                    access = options.maintenance.access,
                    todo = options.maintenance.todo,
                    history = options.maintenance.history,
                    multiMaintenance = options.maintenance.multiMaintenance
                ),
                intervention = TechnicianSectionOptions(
                    access = options.intervention.access,
                    todo = options.intervention.todo,
                    pending = options.intervention.pending,
                    create = options.intervention.create,
                    history = options.intervention.history
                ),
                reminders = TechnicianSectionOptions(
                    access = options.reminders.access,
                    todo = options.reminders.todo,
                    pending = options.reminders.pending,
                    create = options.reminders.create,
                    history = options.reminders.history
                ),
                isolatedReport = TechnicianSectionOptions(
                    access = options.isolatedReport.access,
                    create = options.isolatedReport.create,
                    history = options.isolatedReport.history
                ),
                safetyStudy = TechnicianSectionOptions(
                    access = options.safetyStudy.access,
                    todo = options.safetyStudy.todo,
                    history = options.safetyStudy.history
                ),
                workOrder = TechnicianSectionOptions(
                    access = options.workOrder.access,
                    todo = options.workOrder.todo,
                    pending = options.workOrder.pending,
                    create = options.workOrder.create,
                    history = options.workOrder.history
                )
            )
        }
    }
}
