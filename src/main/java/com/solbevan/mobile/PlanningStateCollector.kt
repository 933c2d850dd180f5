/*
 * Forwards each collected planning UI state to PlanningActivity.render, so the activity redraws
 * for every new state.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.planning.PlanningUiState
import kotlinx.coroutines.flow.FlowCollector

class PlanningStateCollector(private val activity: PlanningActivity) : FlowCollector<PlanningUiState> {
    override suspend fun emit(value: PlanningUiState) {
        activity.render(value)
    }
}
