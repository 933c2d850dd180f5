package com.solbevan.mobile.presentation.technician

/**
 * Fixed scan-target key used when a scan is for new material.
 */
private const val NEW_MATERIAL_SCAN_TARGET = "__new_material__"
