/*
 * Holds one installation report as header strings, field lines, checklist items, material lines
 * and photo lines. Each property defaults to an empty string, an empty list or zero, so an
 * instance can be built with no arguments.
 */
package com.solbevan.mobile.domain.model

/**
 * As a data class, equality and copy cover every property, lists included. checklistCount and
 * photoCount are stored separately, so nothing here keeps them equal to the sizes of
 * checklistItems and photos.
 */
data class InstallationReportSheetDetail(
    val serviceReportId: String = "",
    val reportId: String = "",
    val reportNumero: String = "",
    val reportDate: String = "",
    val reportType: String = "",
    val reportCategory: String = "",
    val reportCategoryLabel: String = "",
    val technicien: String = "",
    val resolution: String = "",
    val observations: String = "",
    val reportFields: List<InstallationReportFieldLine> = emptyList(),
    val checklistFamily: String = "",
    val checklistLabel: String = "",
    val checklistItems: List<InstallationReportChecklistItem> = emptyList(),
    val checklistCount: Int = 0,
    val materialLines: List<InstallationReportMaterialLine> = emptyList(),
    val materialsWithoutLabor: List<InstallationReportMaterialLine> = emptyList(),
    val photos: List<InstallationReportPhotoLine> = emptyList(),
    val photoCount: Int = 0,
    val workOrderFields: List<InstallationReportFieldLine> = emptyList(),
)
