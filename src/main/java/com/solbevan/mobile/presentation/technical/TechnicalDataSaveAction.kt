/*
 * Saves one item's draft value in a coroutine on the given scope, reporting progress, a message
 * and an error flag through shared Compose states, then calls the refresh hook.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.runtime.MutableState
import com.solbevan.mobile.domain.model.TechnicalDataMutationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TechnicalDataSaveAction(
    private val scope: CoroutineScope,
    private val onSaveVariable: (suspend (String, String, String) -> TechnicalDataMutationResult)?,
    private val item: TechnicalEditableItem,
    private val onRefresh: (suspend () -> Unit)?,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val messageIsError: MutableState<Boolean>,
    private val draftValue: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            saving.value = true
            message.value = ""
            messageIsError.value = false
            try {
                // When onSaveVariable is null the result is null, and the code still shows the
                // synchronised message and refreshes.
                val result = onSaveVariable?.invoke(
                    item.variableCode,
                    draftValue.value,
                    item.observations,
                )
                // Only an explicit false counts as a failed sync; a null result or null sync
                // counts as synchronised.
                val syncFailed = result?.sync?.success == false
                message.value =
                    if (syncFailed) {
                        "Enregistré sur le serveur, synchronisation BINSA à vérifier."
                    } else {
                        "Donnée technique synchronisée."
                    }
                messageIsError.value = syncFailed
                // The message is set before this runs, so if the refresh throws, the catch
                // replaces it with an error.
                onRefresh?.invoke()
            } catch (exception: Exception) {
                message.value = TechnicalDataFormatter.errorMessage(exception)
                messageIsError.value = true
            } finally {
                // Runs on success and on failure, so the busy state always ends.
                saving.value = false
            }
        }
    }
}
