/*
 * Bundles installation, summary, template, field and source data in one immutable value; every
 * property has a default, so TechnicalData() needs no arguments.
 */
package com.solbevan.mobile.domain.model

data class TechnicalData(
    val installation: TechnicalDataInstallation = TechnicalDataInstallation(),
    val summary: TechnicalDataSummary = TechnicalDataSummary(),
    val templates: List<TechnicalDataTemplate> = emptyList(),
    val fields: List<TechnicalDataField> = emptyList(),
    val source: TechnicalDataSource = TechnicalDataSource(),
)
