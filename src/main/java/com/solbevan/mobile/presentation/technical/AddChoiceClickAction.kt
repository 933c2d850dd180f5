package com.solbevan.mobile.presentation.technical

import com.solbevan.mobile.domain.model.TechnicalDataChoiceResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action du bouton d'ajout : valide la saisie puis lance l'ajout du choix technique.
 *
 * @param item Représente un champ technique éditable ou modifiable.
 * @param scope Représente une portée de coroutines liée au cycle de vie de l'UI.
 * @param addChoiceText État Compose de la saisie pour ajouter un nouveau choix.
 * @param onAddChoice Callback d'ajout d'un choix technique, appelé avec le code de variable et le choix demandé.
 * @param onRefresh Callback de rafraîchissement utilisé après une action technique.
 * @param addingChoice État Compose indiquant si une création de choix technique est en cours.
 * @param message État Compose du message à afficher pour le retour utilisateur.
 * @param messageIsError État Compose indiquant si le message affiché est une erreur.
 * @param choices État Compose contenant les choix techniques à afficher.
 * @param draftValue État Compose contenant la valeur technique en cours d'édition.
 * @param showAddChoiceDialog État Compose indiquant si la boîte de dialogue d'ajout de choix est visible.
 */
internal class AddChoiceClickAction(
    private val item: TechnicalEditableItem,
    private val scope: CoroutineScope,
    private val addChoiceText: androidx.compose.runtime.MutableState<String>,
    private val onAddChoice: (suspend (String, String) -> TechnicalDataChoiceResult?)?,
    private val onRefresh: (suspend () -> Unit)?,
    private val addingChoice: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val messageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val choices: androidx.compose.runtime.MutableState<List<String>>,
    private val draftValue: androidx.compose.runtime.MutableState<String>,
    private val showAddChoiceDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Trimming happens before the length limit, so leading or trailing spaces never count
        // toward item.maxLength.
        val requestedChoice = limitTo(
            addChoiceText.value.trim(),
            item.maxLength
        )
        // Blank input is ignored: no coroutine starts, no state changes, and the dialog stays
        // open.
        if (requestedChoice.isBlank()) {
            return
        }
        // The choice is captured at click time, so later edits to addChoiceText do not change this
        // submission. Cancelling scope also cancels the submission. Each click builds a new
        // submitter.
        scope.launch {
            AddChoiceSubmitCoroutine(
                onAddChoice = onAddChoice,
                item = item,
                requestedChoice = requestedChoice,
                onRefresh = onRefresh,
                addingChoice = addingChoice,
                message = message,
                messageIsError = messageIsError,
                choices = choices,
                draftValue = draftValue,
                showAddChoiceDialog = showAddChoiceDialog
            ).submit()
        }
    }
}
