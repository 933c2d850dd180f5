/*
 * Renders a report's material lines with editable quantities and a full-screen picker dialog for
 * adding a new article, plus thumbnail loading for each article. ReportMaterialSection draws one
 * row per line and keeps only the picker's open or closed flag. The search query, selected label
 * and quantity text all belong to the caller and arrive with change callbacks, so the picker only
 * reflects them back. Thumbnails come from the first non-blank pair of image URL and cached path,
 * and are decoded off the main thread from a local file or a data URL. The mappers turn domain
 * article options into ReportMaterialOptionUi.
 */
package com.solbevan.mobile.presentation.technician

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The index passed to onUpdateLineQuantity and onRemoveLine is the line's position in materials at
 * composition time, so the caller must apply it to the same list order. Removal also receives
 * line.id.
 */
@Composable
fun ReportMaterialSection(
    materials: List<MaintenanceMaterialLine>,
    options: List<ReportMaterialOptionUi>,
    query: String,
    selectedLabel: String,
    quantity: String,
    enabled: Boolean,
    isLoading: Boolean,
    onQueryChange: (String) -> Unit,
    onQuantityChange: (String) -> Unit,
    onSelectOption: (ReportMaterialOptionUi) -> Unit,
    onOpenScanner: () -> Unit,
    onAdd: () -> Unit,
    onUpdateLineQuantity: (Int, Double) -> Unit,
    onRemoveLine: (Int, String) -> Unit,
    addButtonTestTag: String = ""
) {
    // rememberSaveable keeps the picker open across configuration changes and activity recreation
    // with saved state.
    var showPicker by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        materials.forEachIndexed { index, line ->
            val linkedOption = remember(options, line.articleId) {
                options.firstOrNull { it.articleId.equals(line.articleId.trim(), ignoreCase = true) }
            }
            ReportMaterialLineRow(
                line = line,
                option = linkedOption,
                enabled = enabled,
                onQuantityChange = { newQuantity -> onUpdateLineQuantity(index, newQuantity) },
                onRemove = { onRemoveLine(index, line.id) }
            )
        }
        // While disabled, neither the add button nor the picker is drawn, even if showPicker is
        // still true. If the section is enabled again with the flag still set, the picker
        // reappears.
        if (enabled) {
            OutlinedButton(
                onClick = { showPicker = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (addButtonTestTag.isBlank()) Modifier else Modifier.testTag(addButtonTestTag)),
                content = { Text("+ Ajouter article") }
            )
            if (showPicker) {
                ReportMaterialPickerPage(
                    options = options,
                    query = query,
                    selectedLabel = selectedLabel,
                    quantity = quantity,
                    isLoading = isLoading,
                    onQueryChange = onQueryChange,
                    onQuantityChange = onQuantityChange,
                    onSelectOption = onSelectOption,
                    onOpenScanner = onOpenScanner,
                    onValidate = {
                        onAdd()
                        showPicker = false
                    },
                    onBack = { showPicker = false }
                )
            }
        } else if (materials.isEmpty()) {
            Text(
                text = "Aucun materiel.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * A full-screen dialog with no text state of its own. Every field shows the caller's values and
 * forwards edits through the callbacks.
 */
@Composable
private fun ReportMaterialPickerPage(
    options: List<ReportMaterialOptionUi>,
    query: String,
    selectedLabel: String,
    quantity: String,
    isLoading: Boolean,
    onQueryChange: (String) -> Unit,
    onQuantityChange: (String) -> Unit,
    onSelectOption: (ReportMaterialOptionUi) -> Unit,
    onOpenScanner: () -> Unit,
    onValidate: () -> Unit,
    onBack: () -> Unit
) {
    // An exact match wins. Otherwise the fallback below builds an option from the query and the
    // label. For example, query "AB12 - Vis" with label "Vis inox" gives articleId "AB12" and
    // label "Vis inox". A query without " - " is used whole as the id. With a blank label there is
    // no selection.
    val exactSelectedOption = remember(options, query) {
        options.firstOrNull { it.exactMatch(query) }
    }
    // Without an exact match, build the selection from the query and the selected label
    val selectedOption = exactSelectedOption ?: query
        .trim()
        .takeIf { it.isNotBlank() && selectedLabel.isNotBlank() }
        ?.let { rawQuery ->
            ReportMaterialOptionUi(
                articleId = rawQuery.substringBefore(" - ").trim(),
                label = selectedLabel.trim()
            )
        }
    // Suggestions are hidden once an exact match exists or the query is blank. Otherwise they are
    // at most 8 options, in the order of options.
    val suggestions = remember(options, query, exactSelectedOption) {
        if (exactSelectedOption != null || query.isBlank()) emptyList() else {
            options.filter { option -> option.containsQuery(query) }.take(8)
        }
    }
    // A comma is accepted as the decimal separator, so "1,5" gives 1.5. Inputs like "0", "-2" or
    // "abc" give null, which keeps the add button disabled.
    val quantityValue = remember(quantity) {
        quantity.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
    }

    // Outside taps do not close the dialog, so only the back press (routed to onBack) or the two
    // buttons close it. Disabling the platform default width lets the Surface fill the screen.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The bar sits above the list while loading. The add button is also disabled
                // during loading.
                if (isLoading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                
                // weight(1f) gives the list the remaining height, so the button row stays at the
                // bottom of the screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // When nothing is selected, the image shows its "Photo"
                                // placeholder and the texts below prompt the user to search or
                                // scan.
                                ReportMaterialImage(option = selectedOption, modifier = Modifier.size(56.dp))
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(selectedOption?.displayName ?: "Choisir un article", fontWeight = FontWeight.SemiBold)
                                    Text(
                                        text = selectedOption?.articleId ?: "Recherchez un article par nom ou scannez son code.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }
                    
                    item {
                        Text("Quantité", style = MaterialTheme.typography.labelLarge)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Raw text goes straight back to the caller. It is validated only through
                        // quantityValue above.
                        OutlinedTextField(
                            value = quantity,
                            onValueChange = onQuantityChange,
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                    
                    item {
                        Text("Article *", style = MaterialTheme.typography.labelLarge)
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            OutlinedTextField(
                                value = query,
                                onValueChange = onQueryChange,
                                modifier = Modifier.weight(1f),
                                label = { Text("Rechercher ou scanner un article") },
                                singleLine = true
                            )
                            // The button only calls onOpenScanner. The picker sees any change only
                            // when the caller passes new query or selectedLabel values.
                            IconButton(
                                onClick = onOpenScanner,
                                content = { Text("Scan") }
                            )
                        }
                    }
                    
                    if (suggestions.isNotEmpty()) {
                        // Tapping a suggestion only calls onSelectOption. The dialog stays open
                        // until the user validates or goes back.
                        items(suggestions) { option ->
                            OutlinedButton(
                                onClick = { onSelectOption(option) },
                                modifier = Modifier.fillMaxWidth(),
                                content = {
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        Text(option.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text(option.articleId, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            )
                        }
                    }
                }
                
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.weight(1f),
                        content = { Text("Retour matériel") }
                    )
                    // The button needs a selection, a positive quantity and no loading in
                    // progress. onValidate passes neither the selection nor the quantity, so the
                    // caller must rely on its own state.
                    Button(
                        onClick = onValidate,
                        modifier = Modifier.weight(1f),
                        enabled = selectedOption != null && quantityValue != null && !isLoading,
                        content = { Text("Ajouter l'article") }
                    )
                }
            }
        }
    }
}

/**
 * The row keeps local text so partial input like "1," or "" stays visible while only valid
 * positive values are reported.
 */
@Composable
private fun ReportMaterialLineRow(
    line: MaintenanceMaterialLine,
    option: ReportMaterialOptionUi?,
    enabled: Boolean,
    onQuantityChange: (Double) -> Unit,
    onRemove: () -> Unit
) {
    // The text is keyed on line.id and line.quantity, so a stored change resets it to the
    // formatted value. For example, typing "1.0" on a line at quantity 3 reports 1.0, and once
    // stored the field shows "1".
    var quantityText by remember(line.id, line.quantity) {
        mutableStateOf(line.quantity.reportMaterialQuantityText())
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ReportMaterialImage(option = option, modifier = Modifier.size(48.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // The title falls back from the line label to the linked option's display name,
                // then to the raw articleId.
                Text(
                    text = line.label.ifBlank { option?.displayName.orEmpty() }.ifBlank { line.articleId },
                    fontWeight = FontWeight.SemiBold
                )
                if (line.articleId.isNotBlank()) {
                    Text(
                        text = line.articleId,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Blank, unparsable, zero or negative input updates only the visible text. The
            // callback is skipped, so the stored quantity keeps its previous value.
            OutlinedTextField(
                value = quantityText,
                onValueChange = { input ->
                    quantityText = input
                    input.trim().replace(',', '.')
                        .toDoubleOrNull()
                        ?.takeIf { it > 0.0 }
                        ?.let(onQuantityChange)
                },
                modifier = Modifier.width(78.dp),
                enabled = enabled,
                label = { Text("Qté") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            // When disabled, the quantity field is read-only and the remove button is hidden.
            if (enabled) {
                TextButton(onClick = onRemove, content = { Text("Suppr.") })
            }
        }
    }
}

/**
 * The thumbnail shows the text "Photo" until a bitmap loads, and keeps showing it if none can be
 * decoded.
 */
@Composable
private fun ReportMaterialImage(
    option: ReportMaterialOptionUi?,
    modifier: Modifier = Modifier
) {
    // The source is re-derived only when option changes by equality, not on every recomposition.
    val imageSource = remember(option) {
        option?.firstImageSource()
    }
    // The load restarts whenever the cached path or the URL changes. produceState cancels the
    // previous coroutine on a key change or when the composable leaves composition. The null
    // initial value shows the placeholder first.
    val imageBitmap by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = imageSource?.cachedImagePath,
        key2 = imageSource?.imageUrl
    ) {
        // A missing source becomes two empty strings, and the loader returns null for those.
        value = loadReportMaterialImageBitmap(
            cachedImagePath = imageSource?.cachedImagePath.orEmpty(),
            imageUrl = imageSource?.imageUrl.orEmpty()
        )
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = imageBitmap
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = option?.displayName ?: "Materiel",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = "Photo",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Ids and labels are trimmed, and a blank label falls back to the trimmed id. The known source
 * codes are matched before trimming, so " draft" is not mapped and becomes "draft". Any other
 * source is kept trimmed as is.
 */
fun MaintenanceMaterialArticleOption.toReportMaterialOptionUi(): ReportMaterialOptionUi {
    val cleanArticleId = articleId.trim()
    val cleanLabel = label.trim().ifBlank { articleId.trim() }
    val cleanSource = when (source) {
        "stock_global" -> "Stock global"
        "draft" -> "Brouillon maintenance"
        else -> source.trim()
    }
    return ReportMaterialOptionUi(
        articleId = cleanArticleId,
        label = cleanLabel,
        sourceLabel = cleanSource,
        imageUrl = imageUrl,
        cachedImagePath = cachedImagePath,
        imageUrls = imageUrls,
        cachedImagePaths = cachedImagePaths
    )
}

/**
 * Same cleanup as the maintenance mapper, except the type is used as the source label with only
 * trimming and no mapping.
 */
fun TechnicianInterventionArticleOption.toReportMaterialOptionUi(): ReportMaterialOptionUi {
    return ReportMaterialOptionUi(
        articleId = articleId.trim(),
        label = label.trim().ifBlank { articleId.trim() },
        sourceLabel = type.trim(),
        imageUrl = imageUrl,
        cachedImagePath = cachedImagePath,
        imageUrls = imageUrls,
        cachedImagePaths = cachedImagePaths
    )
}

/**
 * URLs and cached paths are paired by index, and each empty list falls back to its single field.
 * For example, imageUrls [" ", "u2"] with no cached paths and a blank cachedImagePath give the
 * pairs ("", "") and ("u2", ""), so the second pair is returned. The result is null when every
 * pair is blank.
 */
private fun ReportMaterialOptionUi.firstImageSource(): ReportMaterialImageSource? {
    val urls = imageUrls.ifEmpty { listOf(imageUrl) }
    val cached = cachedImagePaths.ifEmpty { listOf(cachedImagePath) }
    return (0 until maxOf(urls.size, cached.size))
        .map { index ->
            ReportMaterialImageSource(
                imageUrl = urls.getOrNull(index).orEmpty().trim(),
                cachedImagePath = cached.getOrNull(index).orEmpty().trim()
            )
        }
        .firstOrNull { source -> source.imageUrl.isNotBlank() || source.cachedImagePath.isNotBlank() }
}

/**
 * Runs on the IO dispatcher. The cached file is tried first. If its path is blank or decoding
 * gives null, the URL is tried, but only data:image/ URLs are decoded. Any other URL, such as an
 * http one, gives null because nothing is fetched here.
 */
private suspend fun loadReportMaterialImageBitmap(
    cachedImagePath: String,
    imageUrl: String
): ImageBitmap? = withContext(Dispatchers.IO) {
    cachedImagePath.takeIf { it.isNotBlank() }?.let { decodeReportMaterialFileImage(it) } ?: when {
        imageUrl.startsWith("data:image/", ignoreCase = true) -> decodeReportMaterialDataUrl(imageUrl)
        else -> null
    }
}

/**
 * Missing or zero-length files return null before decoding. BitmapFactory.decodeFile also returns
 * null for data it cannot decode.
 */
private fun decodeReportMaterialFileImage(path: String): ImageBitmap? {
    val file = File(path)
    if (!file.exists() || file.length() <= 0L) return null
    return BitmapFactory.decodeFile(path)?.asImageBitmap()
}

/**
 * Everything after the first comma is decoded. A URL without a comma gives "" and returns null.
 * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is caught here and
 * returns null. The media type and the ";base64" marker are not checked.
 */
private fun decodeReportMaterialDataUrl(dataUrl: String): ImageBitmap? {
    val encoded = dataUrl.substringAfter(',', missingDelimiterValue = "")
    if (encoded.isBlank()) return null
    val bytes = runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull() ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}

/**
 * Whole values drop the ".0", so 2.0 gives "2" and 2.5 gives "2.5". toLong truncates, and values
 * beyond the Long range saturate, so the comparison fails and toString() is used.
 */
private fun Double.reportMaterialQuantityText(): String {
    val rounded = toLong()
    return if (this == rounded.toDouble()) rounded.toString() else toString()
}
