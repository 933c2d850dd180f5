/*
 * Wraps an outcome as success with data, an error with optional cause, or loading.
 */
package com.solbevan.mobile.core.common

sealed class AppResult<out T> {
    data class Success<T>(val data: T) : AppResult<T>()
    data class Error(val message: String, val cause: Throwable? = null) : AppResult<Nothing>()
    data object Loading : AppResult<Nothing>()
}
