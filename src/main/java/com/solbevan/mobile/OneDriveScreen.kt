/*
 * Draws OneDrive state without holding any of its own. Every value is read from `OneDriveUiState`,
 * and every action goes back up through the callbacks, so folder navigation and loading happen in
 * the caller. Breadcrumbs and the open-on-web button both call `onOpenBreadcrumb` with a web URL.
 * Tapping an item hands the whole item to `onOpenItem`.
 */
package com.solbevan.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.OneDriveItem

/**
 * The read-only OneDrive browser: breadcrumbs (each opens its folder on the web), the parent
 * folder, the current folder's items (a folder opens here, a file on the web) and the cache notice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OneDriveScreen(
    state: OneDriveUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenParent: () -> Unit,
    onOpenBreadcrumb: (String) -> Unit,
    onOpenItem: (OneDriveItem) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.onedrive_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Retour") }
                },
                actions = {
                    IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Actualiser") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One bar covers both the first load and a refresh.
            if (state.isLoading || state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The configured display name shows only when it is not blank.
            if (state.config.displayName.isNotBlank()) Text(state.config.displayName, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.onedrive_read_only_hint), style = MaterialTheme.typography.bodySmall)
            // The status and error lines are independent, so both can show at once.
            if (state.statusMessage.isNotBlank()) Text(state.statusMessage, color = MaterialTheme.colorScheme.tertiary)
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One button per stack entry, with "›" between them from the second on. Each
                // passes the node's web URL rather than its position.
                state.navigationStack.forEachIndexed { index, node ->
                    if (index > 0) Text("›", Modifier.padding(vertical = 12.dp))
                    TextButton(onClick = { onOpenBreadcrumb(node.webUrl) }) { Text(node.folderName) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabled only when the stack holds more than one folder, so it is off at the
                // root.
                OutlinedButton(onClick = onOpenParent, enabled = state.navigationStack.size > 1) {
                    Text(stringResource(R.string.onedrive_parent_folder))
                }
                OutlinedButton(
                    onClick = { onOpenBreadcrumb(state.currentFolder.folderWebUrl) },
                    enabled = state.currentFolder.folderWebUrl.isNotBlank()
                ) {
                    Text(stringResource(R.string.onedrive_open_web))
                }
            }
            // The empty message is held back during the first load but does show while refreshing
            // an empty folder.
            if (!state.isLoading && state.currentFolder.items.isEmpty()) {
                Text(stringResource(R.string.onedrive_empty_folder))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Item ids are the list keys, so each must be unique within the folder; Compose
                // rejects duplicate keys in a lazy list.
                items(state.currentFolder.items, key = { it.id }) { item ->
                    Card(Modifier.fillMaxWidth().clickable { onOpenItem(item) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(item.name, style = MaterialTheme.typography.titleSmall)
                            Text(
                                if (item.isFolder) "Dossier" else "Fichier · ${item.sizeBytes / 1024} Ko · ${item.modifiedAt}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}
