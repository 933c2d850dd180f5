package com.solbevan.mobile.presentation.technician

// Default content type for list items: none.
private object InstallationItemsNoKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items count as one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
