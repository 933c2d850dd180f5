/*
 * Lists installation filter modes; requiresValue is true only for TECHNICIAN, CITY and SECTOR.
 */
package com.solbevan.mobile.domain.model

enum class InstallationFilterMode(val requiresValue: Boolean) {
    NONE(false),
    TECHNICIAN(true),
    CITY(true),
    SECTOR(true),
    HAS_NOTE(false),
    NO_NOTE(false)
}
