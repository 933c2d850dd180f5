/*
 * Immutable state snapshot combining load and refresh flags, an optional error, overview data, the
 * selected lift and tab, and that lift's details and status.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.Sigma4LiftsLiftReadOnly
import com.solbevan.mobile.domain.model.Sigma4LiftsLiftStatus
import com.solbevan.mobile.domain.model.Sigma4LiftsOverview

data class Sigma4LiftsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val overview: Sigma4LiftsOverview = Sigma4LiftsOverview(),
    val selectedLiftId: String = "",
    val selectedTab: Sigma4Tab = Sigma4Tab.PARC,
    val readOnly: Sigma4LiftsLiftReadOnly = Sigma4LiftsLiftReadOnly(),
    val status: Sigma4LiftsLiftStatus = Sigma4LiftsLiftStatus()
)
