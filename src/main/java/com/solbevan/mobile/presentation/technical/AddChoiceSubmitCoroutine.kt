package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult

/**
 * Ajoute le choix technique demandé puis met à jour les états Compose du champ.
 *
 * @param onAddChoice Callback d'ajout d'un choix technique, appelé avec le code de variable et le choix demandé.
 * @param item Représente un champ technique éditable ou modifiable.
 * @param requestedChoice Valeur de choix technique demandée par l'utilisateur.
 * @param onRefresh Callback de rafraîchissement utilisé après une action technique.
 * @param addingChoice État Compose indiquant si une création de choix technique est en cours.
 * @param message État Compose du message à afficher pour le retour utilisateur.
 * @param messageIsError État Compose indiquant si le message affiché est une erreur.
 * @param choices État Compose contenant les choix techniques à afficher.
 * @param draftValue État Compose contenant la valeur technique en cours d'édition.
 * @param showAddChoiceDialog État Compose indiquant si la boîte de dialogue d'ajout de choix est visible.
 */
internal class AddChoiceSubmitCoroutine(
    private val onAddChoice: (suspend (String, String) -> TechnicalDataChoiceResult?)?,
    private val item: TechnicalEditableItem,
    private val requestedChoice: String,
    private val onRefresh: (suspend () -> Unit)?,
    private val addingChoice: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val messageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val choices: androidx.compose.runtime.MutableState<List<String>>,
    private val draftValue: androidx.compose.runtime.MutableState<String>,
    private val showAddChoiceDialog: androidx.compose.runtime.MutableState<Boolean>
) {


    /**
     * Envoie le choix demandé, applique le résultat puis rafraîchit les données.
     */
    suspend fun submit() {
        // These are set before the call, so the label shows "Ajout..." and any previous message is
        // cleared while the request runs.
        addingChoice.value = true
        message.value = ""
        messageIsError.value = false
        try {
            val result = onAddChoice?.invoke(item.variableCode, requestedChoice)
            applyResult(result)
            // Refresh runs only after the result has been applied. If it throws, the error message
            // replaces the success message, but the choice and the closed dialog stay.
            onRefresh?.invoke()
        } catch (error: Exception) {
            message.value = TechnicalDataFormatter.errorMessage(error)
            messageIsError.value = true
        } finally {
            // This runs on success, on exception and on cancellation, so the button label always
            // returns to "Ajouter".
            addingChoice.value = false
        }
    }

    private fun applyResult(result: TechnicalDataChoiceResult?) {
        // The server's choice is trimmed and preferred; a null or blank value falls back to the
        // requested text. For example, " Inox " becomes "Inox".
        val selectedChoice = result?.choice?.trim()?.takeIf { it.isNotBlank() } ?: requestedChoice
        // The server list comes first. The selected and requested choices are appended so both
        // appear even if the server omits them; distinctTechnicalChoices removes repeats.
        choices.value = distinctTechnicalChoices(result?.choices.orEmpty() + selectedChoice + requestedChoice)
        // Case-insensitive match, so the draft takes the list's spelling. For example, "inox"
        // selects "Inox" if present.
        val matchingChoice = choices.value.firstOrNull { it.equals(selectedChoice, true) }
        draftValue.value = limitTo(matchingChoice ?: selectedChoice, item.maxLength)
        // A null result or a null sync counts as success; only an explicit false gives the
        // warning.
        message.value =
            if (result?.sync?.success != false) {
                "Choix technique synchronisé."
            } else {
                "Enregistré sur le serveur, synchronisation BINSA à vérifier."
            }
        messageIsError.value = result?.sync?.success == false
        showAddChoiceDialog.value = false
    }
}
