/*
 * Shows one installation's technical data and, when the surrounding screen supplies write actions,
 * lets each coded value be edited. TechnicalDataScreen creates three states (loading, error
 * message, data) and shares them: refreshData writes them, the screen reads them, and the refresh
 * and top-bar action objects receive the same instances. A load runs when the screen first appears
 * and again whenever installationId changes. Loaded data is turned into keyed items, each drawn by
 * TechnicalItemCard, which keeps its own draft, choice list, progress flags and outcome message
 * per item key. Saving and adding a choice go through action objects built from the write actions
 * and installationId, and onRefresh is handed to them.
 */
package com.solbevan.mobile.presentation.technical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.TechnicalData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The write actions of the technical data shown below it; null (the default) shows them read-only.
 * Screens that may edit provide them once the user's right is checked.
 */
val LocalTechnicalDataWriteActions = staticCompositionLocalOf<TechnicalDataWriteActions?> { null }

/**
 * Loads the installation's technical data into the states the screen reads. A failure keeps the
 * data already shown and sets the error message; cancellation is not a failure.
 */
internal suspend fun refreshData(
    loadTechnicalData: suspend (Long) -> TechnicalData,
    installationId: Long,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    data: MutableState<TechnicalData?>
) {
    // The flag is raised and the old message cleared before the call, so a retry hides the
    // previous error while it runs.
    loading.value = true
    errorMessage.value = null
    try {
        // data is assigned only when the load returns; any throw skips the assignment, so the
        // previous value stays in the state.
        data.value = loadTechnicalData(installationId)
    } catch (error: CancellationException) {
        // This branch must come before the Exception branch, because CancellationException is
        // itself an Exception and would otherwise be turned into an error message.
        throw error
    } catch (error: Exception) {
        errorMessage.value = TechnicalDataFormatter.errorMessage(error)
    } finally {
        // The finally block runs on every exit, including a rethrown cancellation, so the progress
        // bar cannot stay on after an interrupted load.
        loading.value = false
    }
}

/**
 * An installation's technical data: the installation, its summary, then the template lines (or
 * the plain fields when no template has lines). With write actions, each value with a variable
 * code can be edited and saved, and a list value can get a new choice.
 */
@Composable
fun TechnicalDataScreen(
    installationId: Long,
    loadTechnicalData: suspend (Long) -> TechnicalData,
    onBackClick: () -> Unit
) {
    // This scope belongs to the composition and is passed to the top-bar actions, so their
    // coroutines end when the screen leaves.
    val scope = rememberCoroutineScope()
    // The flag starts true so the progress bar shows on the first frame, before the LaunchedEffect
    // has started the first load.
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // These three states are remembered without keys, so they survive a change of installationId:
    // the earlier installation's data stays on screen until the new load replaces it.
    val data = remember { mutableStateOf<TechnicalData?>(null) }
    // When no provider is present, the default is null, and every item is drawn read-only.
    val writeActions = LocalTechnicalDataWriteActions.current
    // Only installationId is a key: a different loadTechnicalData passed with the same id keeps
    // the object built with the first one.
    val onRefresh = remember(installationId) {
        TechnicalDataRefreshAction(loadTechnicalData, installationId, loading, errorMessage, data)
    }
    val topBarActions = remember(installationId) {
        TechnicalDataTopBarActions(scope, loadTechnicalData, installationId, loading, errorMessage, data)
    }
    // The effect runs once on entering composition and again on each new installationId, and a
    // change of id cancels the run still in progress.
    LaunchedEffect(installationId) { onRefresh() }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TechnicalDataBackButton(onBackClick)
                Text(
                    "Donnees techniques",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // Content is called with topBarActions as its receiver, inside the title Row.
                with(topBarActions) { Content() }
            }
            // The bar also shows during a later refresh, above the data that is still displayed.
            if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // data is read once into a local value, so the null check and the smart cast below
            // hold for the whole list.
            val current = data.value
            // The list is empty while no data has loaded.
            val items = current?.let(::editableItems).orEmpty()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The error comes first in the list, and it can appear above older data, since a
                // failed load keeps that data.
                errorMessage.value?.let { message ->
                    item { with(TechnicalDataErrorItem(message)) { Content() } }
                }
                if (current != null) {
                    item { InstallationCard(current) }
                    // A LazyColumn needs unique keys; the position inside each item key provides
                    // that even when two items share a code.
                    items(items, key = { it.key }) { item ->
                        val actions = writeActions?.takeIf { item.variableCode.isNotBlank() }
                        // Both callbacks are null together, and a null onSaveVariable is what
                        // makes the card read-only.
                        TechnicalItemCard(
                            item = item,
                            onSaveVariable = actions?.let { TechnicalDataUpdateAction(it, installationId) },
                            onAddChoice = actions?.let { TechnicalDataAddChoiceAction(it, installationId) },
                            onRefresh = onRefresh
                        )
                    }
                }
            }
        }
    }
}

/**
 * Template lines when any template has lines, otherwise the plain fields, as the formatter
 * chooses; each keyed by its position so repeated codes stay apart.
 */
private fun editableItems(data: TechnicalData): List<TechnicalEditableItem> {
    // The formatter decides which lines count; an empty result sends the code to the plain fields.
    val lines = TechnicalDataFormatter.templateLines(data)
    return if (lines.isNotEmpty()) {
        // Two lines with code "T1" get the keys "line:0:T1" and "line:1:T1". The key uses the
        // untrimmed code, while variableCode is stored trimmed.
        lines.mapIndexed { index, line ->
            TechnicalEditableItem(
                key = "line:$index:${line.variableCode}",
                title = line.displayTitle(),
                variableCode = line.variableCode.trim(),
                valueText = line.valueText,
                observations = line.valueObservations,
                choices = distinctTechnicalChoices(line.variableChoices),
                maxLength = line.variableMaxLength
            )
        }
    } else {
        // The "field:" prefix keeps these keys in a separate form from the template-line keys.
        TechnicalDataFormatter.fallbackFields(data).mapIndexed { index, field ->
            TechnicalEditableItem(
                key = "field:$index:${field.variableCode}",
                title = field.displayTitle(),
                variableCode = field.variableCode.trim(),
                valueText = field.valueText,
                observations = field.valueObservations,
                choices = distinctTechnicalChoices(field.variableChoices),
                maxLength = field.variableMaxLength
            )
        }
    }
}

/**
 * Draws the header card: installation name line, address, then the summary rows.
 */
@Composable
private fun InstallationCard(data: TechnicalData) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Code and name are joined with " - " after blanks are dropped. For example, code
            // "A12" with a blank name gives "A12", and two blanks give "-".
            Text(
                listOf(data.installation.code, data.installation.name).filter { it.isNotBlank() }.joinToString(" - ").ifBlank { "-" },
                style = MaterialTheme.typography.titleMedium
            )
            // A blank address is shown as "-" so the line keeps its place.
            Text(data.installation.displayAddress.ifBlank { "-" })
            TechnicalDataFormatter.summaryRows(data.summary).forEach { row ->
                Text("${row.label}: ${row.value}")
            }
        }
    }
}

/**
 * One value. Read-only without actions; otherwise a text field, or for a list value a choice menu
 * whose last entry opens the add-choice dialog, then the save button and the outcome message.
 */
@Composable
private fun TechnicalItemCard(
    item: TechnicalEditableItem,
    onSaveVariable: TechnicalDataUpdateAction?,
    onAddChoice: TechnicalDataAddChoiceAction?,
    onRefresh: suspend () -> Unit
) {
    // Save and add-choice coroutines run in this scope, which is cancelled when the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The draft resets whenever a refresh brings a different valueText, which drops unsaved edits.
    // It starts cut to maxLength: with a maxLength of 4, "ABCDEF" becomes "ABCD", and a maxLength
    // of 0 keeps the whole text.
    val draftValue = remember(item.key, item.valueText) { mutableStateOf(item.valueText.limitTo(item.maxLength)) }
    // This is a local copy so that an added choice can be shown at once; it resets when the item's
    // own choices change.
    val choices = remember(item.key, item.choices) { mutableStateOf(item.choices) }
    // These flags are keyed only on item.key, so they survive a change of value from a refresh.
    val saving = remember(item.key) { mutableStateOf(false) }
    val addingChoice = remember(item.key) { mutableStateOf(false) }
    // Each of these states is built once per item key by its named factory.
    val message = remember(item.key, calculation = MessageStateFactory)
    val messageIsError = remember(item.key, calculation = MessageIsErrorStateFactory)
    val addChoiceText = remember(item.key, calculation = AddChoiceTextStateFactory)
    val showAddChoiceDialog = remember(item.key, calculation = ShowAddChoiceDialogStateFactory)
    var menuOpen by remember(item.key) { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall)
            // Without a save action, only the value is shown, with "-" when it is blank.
            // return@Column ends the card's content here, so no editor, save button or message is
            // composed.
            if (onSaveVariable == null) {
                Text(item.valueText.ifBlank { "-" })
                return@Column
            }
            // An item without choices is edited as free text. The add-choice entry exists only in
            // the menu, so an item that starts with no choices cannot gain one from this card.
            if (choices.value.isEmpty()) {
                OutlinedTextField(
                    value = draftValue.value,
                    onValueChange = TechnicalDataValueChanged(item, draftValue, message),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            } else {
                val onSelected = TechnicalDataChoiceSelected(item, addChoiceText, showAddChoiceDialog, draftValue, message)
                // The button shows the current draft, or "-" when the draft is blank, and toggles
                // the menu.
                OutlinedButton(onClick = { menuOpen = !menuOpen }) { Text(draftValue.value.ifBlank { "-" }) }
                // The choices unfold under the value, the last one opening the add-choice dialog.
                if (menuOpen) {
                    (choices.value + "+ Ajouter un choix").forEach { choice ->
                        TextButton(onClick = {
                            menuOpen = false
                            onSelected(choice)
                        }) { Text(choice) }
                    }
                }
            }
            // The content object is remembered per item and holds the saving state, so its label
            // can follow saving.value; saveContent receives the Button's RowScope.
            val saveContent = remember(item.key) { TechnicalDataSaveButtonContent(saving) }
            // The button is disabled while saving.value is true, so a save already running cannot
            // be started a second time from here.
            Button(
                onClick = TechnicalDataSaveAction(scope, onSaveVariable, item, onRefresh, saving, message, messageIsError, draftValue),
                enabled = !saving.value
            ) { saveContent(this) }
            // The message shows only when it is not blank; messageIsError chooses the error or
            // primary colour.
            if (message.value.isNotBlank()) {
                Text(
                    message.value,
                    color = if (messageIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
        }
    }

    // The dialog is composed outside the card and depends only on showAddChoiceDialog. A tap
    // outside, back, and "Annuler" all close it through the same action type.
    if (showAddChoiceDialog.value) {
        AlertDialog(
            onDismissRequest = DismissAddChoiceDialogAction(showAddChoiceDialog),
            title = { Text("Nouveau choix") },
            text = {
                OutlinedTextField(
                    value = addChoiceText.value,
                    onValueChange = AddChoiceTextChangeAction(item, addChoiceText),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = AddChoiceClickAction(
                        item, scope, addChoiceText, onAddChoice, onRefresh, addingChoice,
                        message, messageIsError, choices, draftValue, showAddChoiceDialog
                    ),
                    enabled = !addingChoice.value
                ) { AddChoiceButtonLabel(addingChoice) }
            },
            dismissButton = {
                TextButton(onClick = DismissAddChoiceDialogAction(showAddChoiceDialog)) { Text("Annuler") }
            }
        )
    }
}
