/*
 * Scope-selection callback that ignores the given id and does nothing.
 */
package com.solbevan.mobile.presentation.stock

internal object ScopeSelectedNoOp : Function1<String, Unit> {
    override fun invoke(scopeId: String) = Unit
}
