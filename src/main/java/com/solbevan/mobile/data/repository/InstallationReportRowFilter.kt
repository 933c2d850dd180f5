package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

// A report sheet can only be looked up when at least one identifying field is present.
internal val InstallationAllReportItem.hasReportIdentity: Boolean
    get() = reportId.isNotBlank() || reportNumero.isNotBlank() || reportDate.isNotBlank()
