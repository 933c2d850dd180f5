/*
 * A progress callback that discards every AppSyncProgress update it gets.
 */
package com.solbevan.mobile.data.repository

private object IgnoreSyncProgress : (AppSyncProgress) -> Unit {
    override fun invoke(progress: AppSyncProgress) = Unit
}
