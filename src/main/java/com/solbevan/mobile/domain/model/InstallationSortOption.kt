/*
 * Sort choices for installations, each with a French display label.
 */
package com.solbevan.mobile.domain.model

enum class InstallationSortOption(val label: String) {
    CODE("Code"),
    NAME("Nom"),
    SECTOR("Secteur"),
    CITY("Ville"),
    POSTAL_CODE("Code postal")
}
