/*
 * Bundles everything a maintenance draft starts from into one value, where every property has a
 * default so an empty context can be built.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceDraftContext(
    val installation: MaintenanceInstallation = MaintenanceInstallation(),
    val apparatus: MaintenanceApparatusInfo = MaintenanceApparatusInfo(),
    val operator: MaintenanceOperatorInfo = MaintenanceOperatorInfo(),
    val ot: MaintenanceOtInfo? = null,
    val phoneCheckOptions: List<MaintenancePhoneCheckOption> = emptyList(),
    val checklistDefinitions: List<MaintenanceChecklistDefinition> = emptyList(),
    val reminderOperators: List<MaintenanceReminderOperator> = emptyList(),
    val articleOptions: List<MaintenanceArticleOption> = emptyList(),
    val checklistTemplate: List<MaintenanceChecklistDefinition> = emptyList(),
)
