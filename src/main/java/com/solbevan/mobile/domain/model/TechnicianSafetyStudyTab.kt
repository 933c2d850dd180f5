package com.solbevan.mobile.domain.model

enum class TechnicianSafetyStudyTab {
    TODO,
    HISTORY
}
