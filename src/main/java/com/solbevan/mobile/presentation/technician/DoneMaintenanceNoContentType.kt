/*
 * Returns null for any item, giving every item the same content type.
 */
package com.solbevan.mobile.presentation.technician

internal object DoneMaintenanceNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
