/*
 * Two-way choice between LOCAL and EXTERNAL; an exhaustive `when` over it must cover both.
 */
package com.solbevan.mobile.domain.model

enum class MaintenanceSearchMode {
    LOCAL,
    EXTERNAL,
}
