package com.solbevan.mobile.data.repository

// Progress callback that ignores every update
internal object SyncFreshCallback : (String, Float) -> Unit {
  /**
   * Drops both message and progress and always returns Unit.
   */
  override fun invoke(message: String, progress: Float) = Unit
}
