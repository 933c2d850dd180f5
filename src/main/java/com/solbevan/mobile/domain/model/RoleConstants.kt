/*
 * Role identifiers, kept as compile-time string constants in one shared object.
 */
package com.solbevan.mobile.domain.model

object RoleConstants {
    const val ADMIN = "ADMIN"
    const val TECHNICIAN = "TECHNICIAN"
}
