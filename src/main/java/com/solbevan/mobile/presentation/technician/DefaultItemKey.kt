package com.solbevan.mobile.presentation.technician

/** Default content type: none for every item. */
internal class DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
