/*
 * Wraps a plain function as a LiveData Observer that also exposes that function. Two wrappers of
 * the same function therefore compare equal.
 */
package com.solbevan.mobile

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class MainActivityObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        val otherObserver = other as? Observer<*> ?: return false
        val otherAdapter = otherObserver as? FunctionAdapter ?: return false
        // Equality and hashCode both rest on the function delegate, which keeps them consistent
        // for hashed collections.
        return functionDelegate == otherAdapter.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
