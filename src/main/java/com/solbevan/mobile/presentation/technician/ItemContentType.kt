/*
 * Maps a list index to a content type by looking up the item and applying contentType; an index
 * outside items throws.
 */
package com.solbevan.mobile.presentation.technician

/** Content type provider by index. */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
