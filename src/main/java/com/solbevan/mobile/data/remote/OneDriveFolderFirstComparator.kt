package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.OneDriveItem

import java.util.Comparator

import kotlin.comparisons.compareValues

// Folders sort before files (false < true on the negated flag).
internal class OneDriveFolderFirstComparator : Comparator<OneDriveItem> {
    /**
     * Items with equal flags return 0, so order within folders or files comes from another
     * comparator.
     */
    override fun compare(a: OneDriveItem, b: OneDriveItem): Int = compareValues(!a.isFolder, !b.isFolder)
}
