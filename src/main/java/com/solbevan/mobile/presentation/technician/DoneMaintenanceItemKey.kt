/*
 * Maps a list index to an item key by applying key to items[index].
 */
package com.solbevan.mobile.presentation.technician

internal class DoneMaintenanceItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
