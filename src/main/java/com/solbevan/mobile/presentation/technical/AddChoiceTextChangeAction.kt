package com.solbevan.mobile.presentation.technical

/**
 * Met à jour la saisie du nouveau choix, limitée à la longueur maximale du champ.
 *
 * @param item Représente un champ technique éditable ou modifiable.
 * @param addChoiceText État Compose de la saisie pour ajouter un nouveau choix.
 */
internal class AddChoiceTextChangeAction(
    private val item: TechnicalEditableItem,
    private val addChoiceText: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        // Applied on every change, so the stored text is already limited before the click trims
        // and limits it again.
        addChoiceText.value = limitTo(value, item.maxLength)
    }
}
