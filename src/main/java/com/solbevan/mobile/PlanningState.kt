package com.solbevan.mobile

// Collects the state flow; never returns normally.
internal suspend fun PlanningActivity.collectPlanningState() {
    // Each call wraps this activity in a new collector.
    viewModel.uiState.collect(PlanningStateCollector(this))
}
