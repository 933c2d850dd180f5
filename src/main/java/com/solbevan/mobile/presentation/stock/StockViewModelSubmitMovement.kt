/*
 * Submits the movement draft from a StockUiState snapshot, either creating a manual article with
 * its entry through the repository or sending the selected articles through submitMovementBatch,
 * then passes the result to applyActionResult. isSubmittingMovement is set before the work and
 * cleared on success and in each handled failure. Outcomes reach the UI as toast events on
 * _events. Validation, HTTP and I/O errors are logged through AppDebugLogger and shown as toasts.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.flow.update
import java.io.IOException

private suspend fun StockViewModel.runSubmitMovement(state: StockUiState) {
    val startedAt = AppDebugLogger.start(
        tag = "StockViewModel",
        action = "submitMovement",
        details = "createNewArticle=${state.movementDraft.createNewArticle} | type=${state.movementDraft.type.name} | selected=${state.movementDraft.selectedArticles.size}"
    )
    _uiState.update {
        it.copy(
            isSubmittingMovement = true
        )
    }
    try {
        // This check reads the passed snapshot, not live state, so a draft with no new article and
        // no selected articles is rejected before any repository call and handled by the
        // IllegalArgumentException branch.
        if (!state.movementDraft.createNewArticle && state.movementDraft.selectedArticles.isEmpty()) {
            throw IllegalArgumentException("Ajoute au moins un article a la liste du mouvement.")
        }
        val result = if (state.movementDraft.createNewArticle) {
            repository.submitManualArticleWithEntry(
                draft = state.movementDraft,
                currentOverview = state.overview
            )
        } else {
            submitMovementBatch(state)
        }
        applyActionResult(result)
        _uiState.update {
            it.copy(
                isSubmittingMovement = false
            )
        }
        // The selection is read from the current _uiState after applyActionResult rather than from
        // the snapshot, so the editor closes only when a new article was created or no selected
        // articles remain; otherwise it stays open and just shows the message.
        if (state.movementDraft.createNewArticle || _uiState.value.movementDraft.selectedArticles.isEmpty()) {
            // A locally queued result gets a toast with its message instead of a refresh.
            if (result.queuedLocally) {
                closeMovementEditor()
                _events.send(StockUiEvent.ToastMessage(result.message))
            } else {
                closeMovementEditor()
                refresh()
            }
        } else {
            _events.send(StockUiEvent.ToastMessage(result.message))
        }
        AppDebugLogger.success(
            tag = "StockViewModel",
            action = "submitMovement",
            startedAtMs = startedAt,
            details = "queuedLocally=${result.queuedLocally} | queuedOnServer=${result.queuedOnServer}"
        )
    } catch (error: IllegalArgumentException) {
        _uiState.update {
            it.copy(
                isSubmittingMovement = false
            )
        }
        AppDebugLogger.failure(
            tag = "StockViewModel",
            action = "submitMovement",
            startedAtMs = startedAt,
            throwable = error
        )
        // orEmpty turns a null message into an empty toast.
        _events.send(StockUiEvent.ToastMessage(error.message.orEmpty()))
    } catch (error: ApiHttpException) {
        _uiState.update {
            it.copy(
                isSubmittingMovement = false
            )
        }
        AppDebugLogger.failure(
            tag = "StockViewModel",
            action = "submitMovement",
            startedAtMs = startedAt,
            throwable = error
        )
        _events.send(StockUiEvent.ToastMessage(error.message))
    } catch (error: IOException) {
        _uiState.update {
            it.copy(
                isSubmittingMovement = false
            )
        }
        AppDebugLogger.failure(
            tag = "StockViewModel",
            action = "submitMovement",
            startedAtMs = startedAt,
            throwable = error
        )
        _events.send(StockUiEvent.ToastMessage(error.message.orEmpty()))
    }
}
