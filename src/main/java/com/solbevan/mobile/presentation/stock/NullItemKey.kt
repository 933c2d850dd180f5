/*
 * Key function that ignores its argument and always returns null.
 */
package com.solbevan.mobile.presentation.stock

internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
