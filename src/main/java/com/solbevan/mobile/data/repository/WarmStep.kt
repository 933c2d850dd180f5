/*
 * Wraps a suspend lambda so that each call to invoke runs it again.
 */
package com.solbevan.mobile.data.repository

internal class WarmStep(
    private val step: suspend () -> Unit,
) {
    suspend operator fun invoke() = step()
}
