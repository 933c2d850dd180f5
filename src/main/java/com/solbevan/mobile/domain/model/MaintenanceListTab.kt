package com.solbevan.mobile.domain.model

enum class MaintenanceListTab {
    TODO,
    DONE
}
