/*
 * Hands each planning event from the view model to a new PlanningEventCollector.
 */
package com.solbevan.mobile

internal suspend fun PlanningActivity.collectPlanningEvents() {
    viewModel.events.collect(PlanningEventCollector(this))
}
