/*
 * A progress callback that ignores its completed and total counts.
 */
package com.solbevan.mobile.data.repository

internal object WarmImageCandidatesProgress : (Int, Int) -> Unit {
    override fun invoke(completed: Int, total: Int) = Unit
}
