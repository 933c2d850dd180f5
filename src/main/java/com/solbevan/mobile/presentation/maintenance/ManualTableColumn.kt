/*
 * Names the card sections that a manual row card can show or hide.
 */
package com.solbevan.mobile.presentation.maintenance

enum class ManualTableColumn {
    TECHNICIAN,
    ACTIVE,
    EXCEL,
    PDF,
    EMAIL,
    EMAIL_ADDRESS,
    SORT,
    ACTION
}
