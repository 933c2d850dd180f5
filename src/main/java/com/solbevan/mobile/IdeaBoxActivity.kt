/*
 * Runs the idea box screen: a signed-in user submits ideas and sees their own list, and, with the
 * right permissions, also reviews other ideas and edits the mail templates. onCreate builds both
 * repositories on one shared RemoteApiService and SessionManager, wires the views, and then
 * initializeScreen resolves the user, sets the two permission flags and triggers loadData. The
 * loaded lists and the set of idea ids with a pending accept or implement request are kept in
 * fields so that renderLists can redraw without fetching again. Every network action catches its
 * exception and sends messages containing "401" to the login redirect; other errors become a red
 * flash message. Successful actions reload the data.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.IdeaBoxRepository
import com.solbevan.mobile.databinding.ActivityIdeaBoxBinding
import com.solbevan.mobile.domain.model.IdeaBoxIdeaItem
import com.solbevan.mobile.domain.model.IdeaBoxMailConfig
import com.solbevan.mobile.presentation.idea.IdeaBoxAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class IdeaBoxActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIdeaBoxBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var ideaBoxRepository: IdeaBoxRepository

    /**
     * Both flags stay false until initializeScreen has resolved the user. Until then, renderLists
     * skips the review list and saveConfig, acceptIdea and implementIdea return without doing
     * anything.
     */
    private var canManageConfig: Boolean = false
    private var canReviewIdeas: Boolean = false

    /**
     * The adapter for the user's own ideas has actions turned off, so its callbacks are empty.
     */
    private val myIdeasAdapter = IdeaBoxAdapter(
        allowActions = false,
        onAcceptClick = {},
        onImplementClick = {}
    )

    /**
     * The lambdas capture the activity and only call acceptIdea or implementIdea when a row is
     * clicked, which happens after onCreate has set up the repositories.
     */
    private val reviewIdeasAdapter = IdeaBoxAdapter(
        allowActions = true,
        onAcceptClick = { acceptIdea(it) },
        onImplementClick = { implementIdea(it) }
    )

    /**
     * These lists cache the last successful load, so renderLists can redraw when only the loading
     * set changes.
     */
    private var myIdeas: List<IdeaBoxIdeaItem> = emptyList()
    private var reviewIdeas: List<IdeaBoxIdeaItem> = emptyList()
    /**
     * This set holds the ids of ideas whose accept or implement request is still running. The
     * review adapter receives it to mark those rows, and the action methods check it to ignore
     * repeat taps on the same idea.
     */
    private val actionLoadingIdeaIds = mutableSetOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIdeaBoxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        ideaBoxRepository = IdeaBoxRepository(remoteApiService, sessionManager)

        // setupUi runs first so that both recyclers have adapters and click listeners before any
        // data arrives.
        setupUi()
        initializeScreen()
    }

    private fun setupUi() {
        binding.myIdeasRecycler.layoutManager = LinearLayoutManager(this)
        binding.myIdeasRecycler.adapter = myIdeasAdapter

        binding.reviewIdeasRecycler.layoutManager = LinearLayoutManager(this)
        binding.reviewIdeasRecycler.adapter = reviewIdeasAdapter

        binding.backButton.setOnClickListener { finish() }
        binding.refreshButton.setOnClickListener { loadData() }
        binding.submitIdeaButton.setOnClickListener { submitIdea() }
        binding.saveIdeaConfigButton.setOnClickListener { saveConfig() }
    }

    private fun initializeScreen() {
        lifecycleScope.launch {
            // The fresh user from refreshCurrentUser is preferred. If it returns null or throws,
            // the cached getCurrentUser is used, so a failed refresh can still open the screen for
            // a stored session.
            val currentUser = try {
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (_: Exception) {
                authRepository.getCurrentUser()
            }

            // With no user at all, redirectToLogin also calls logout before opening the login
            // screen.
            if (currentUser == null) {
                redirectToLogin()
                return@launch
            }

            if (!currentUser.canAccessIdeaBox()) {
                Toast.makeText(
                    this@IdeaBoxActivity,
                    getString(R.string.section_forbidden),
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return@launch
            }

            canManageConfig = currentUser.canManageIdeaBoxConfig()
            canReviewIdeas = currentUser.canReviewIdeas()

            // The config card and the review section are hidden unless the matching permission is
            // true.
            binding.configCard.visibility = if (canManageConfig) View.VISIBLE else View.GONE
            binding.reviewSection.visibility = if (canReviewIdeas) View.VISIBLE else View.GONE

            // loadData is only called after the flags are set, so its render and config binding
            // see the correct permissions.
            loadData()
        }
    }

    /**
     * Only the refresh button is disabled during the fetch. Submit, accept and implement start
     * their own loadData calls in separate coroutines. The finally block re-enables the button
     * even when a 401 leads to an early return.
     */
    private fun loadData() {
        lifecycleScope.launch {
            binding.refreshButton.isEnabled = false
            try {
                val data = ideaBoxRepository.getModuleData()
                myIdeas = data.myIdeas
                reviewIdeas = data.reviewIdeas
                renderLists()

                // Config data from the server is ignored for users who cannot manage it.
                if (canManageConfig) {
                    bindConfig(data.config)
                }
            } catch (error: Exception) {
                // A true result means the session-expired redirect has already happened, so no
                // flash message is shown.
                if (handleCommonErrors(error)) {
                    return@launch
                }
                // A null or blank exception message is shown as "-". For example, null becomes ""
                // through orEmpty and then "-" through ifBlank.
                showFlash(
                    getString(R.string.operation_failed, error.message.orEmpty().ifBlank { "-" }),
                    FlashType.ERROR
                )
            } finally {
                binding.refreshButton.isEnabled = true
            }
        }
    }

    private fun renderLists() {
        // Own ideas never show loading rows, so they are always submitted with an empty set.
        myIdeasAdapter.submitList(myIdeas, emptySet())
        binding.myIdeasEmptyText.visibility = if (myIdeas.isEmpty()) View.VISIBLE else View.GONE

        // Without review permission, the review adapter is never given data.
        if (canReviewIdeas) {
            reviewIdeasAdapter.submitList(reviewIdeas, actionLoadingIdeaIds)
            binding.reviewIdeasEmptyText.visibility =
                if (reviewIdeas.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * All six template inputs are overwritten. This is called with loaded data and with the config
     * the server returns after a save.
     */
    private fun bindConfig(config: IdeaBoxMailConfig) {
        binding.submitSubjectTemplateInput.setText(config.submitSubjectTemplate)
        binding.submitBodyTemplateInput.setText(config.submitBodyTemplate)
        binding.acceptedSubjectTemplateInput.setText(config.acceptedSubjectTemplate)
        binding.acceptedBodyTemplateInput.setText(config.acceptedBodyTemplate)
        binding.implementedSubjectTemplateInput.setText(config.implementedSubjectTemplate)
        binding.implementedBodyTemplateInput.setText(config.implementedBodyTemplate)
    }

    private fun submitIdea() {
        // Input is trimmed before validation, so a title of only spaces counts as blank and no
        // request is sent.
        val title = binding.ideaTitleInput.text?.toString().orEmpty().trim()
        val message = binding.ideaMessageInput.text?.toString().orEmpty().trim()

        if (title.isBlank() || message.isBlank()) {
            showFlash(getString(R.string.idea_box_required_fields), FlashType.ERROR)
            return
        }

        lifecycleScope.launch {
            // The button is disabled and relabelled while the request runs. The finally block
            // restores both on success, error or a 401 return.
            binding.submitIdeaButton.isEnabled = false
            binding.submitIdeaButton.text = getString(R.string.idea_box_submit_loading)

            try {
                val result = ideaBoxRepository.submitIdea(title, message)
                // When mailSent is false the idea was still created, so the result is a warning
                // that includes the mail error, not an error.
                if (result.mailSent) {
                    showFlash(getString(R.string.idea_box_created), FlashType.SUCCESS)
                } else {
                    showFlash(
                        getString(
                            R.string.idea_box_created_mail_failed,
                            result.mailError.ifBlank { "-" }
                        ),
                        FlashType.WARNING
                    )
                }

                // The inputs are cleared only after a successful submit. loadData starts its own
                // coroutine, so this button is restored without waiting for the reload.
                binding.ideaTitleInput.setText("")
                binding.ideaMessageInput.setText("")
                loadData()
            } catch (error: Exception) {
                if (handleCommonErrors(error)) {
                    return@launch
                }
                showFlash(
                    getString(R.string.operation_failed, error.message.orEmpty().ifBlank { "-" }),
                    FlashType.ERROR
                )
            } finally {
                binding.submitIdeaButton.isEnabled = true
                binding.submitIdeaButton.text = getString(R.string.idea_box_submit_button)
            }
        }
    }

    /**
     * The guard is checked before reading the inputs. Blank fields are sent as empty strings after
     * trimming.
     */
    private fun saveConfig() {
        if (!canManageConfig) {
            return
        }

        val config = IdeaBoxMailConfig(
            submitSubjectTemplate = binding.submitSubjectTemplateInput.text?.toString().orEmpty().trim(),
            submitBodyTemplate = binding.submitBodyTemplateInput.text?.toString().orEmpty().trim(),
            acceptedSubjectTemplate = binding.acceptedSubjectTemplateInput.text?.toString().orEmpty().trim(),
            acceptedBodyTemplate = binding.acceptedBodyTemplateInput.text?.toString().orEmpty().trim(),
            implementedSubjectTemplate = binding.implementedSubjectTemplateInput.text?.toString().orEmpty().trim(),
            implementedBodyTemplate = binding.implementedBodyTemplateInput.text?.toString().orEmpty().trim()
        )

        lifecycleScope.launch {
            binding.saveIdeaConfigButton.isEnabled = false
            binding.saveIdeaConfigButton.text = getString(R.string.idea_box_config_save_loading)
            try {
                val updated = ideaBoxRepository.updateConfig(config)
                // The inputs are rebound from the server's response, so they show the values the
                // server actually stored.
                bindConfig(updated)
                showFlash(getString(R.string.idea_box_config_saved), FlashType.SUCCESS)
            } catch (error: Exception) {
                if (handleCommonErrors(error)) {
                    return@launch
                }
                showFlash(
                    getString(R.string.operation_failed, error.message.orEmpty().ifBlank { "-" }),
                    FlashType.ERROR
                )
            } finally {
                binding.saveIdeaConfigButton.isEnabled = true
                binding.saveIdeaConfigButton.text = getString(R.string.idea_box_config_save)
            }
        }
    }

    /**
     * Adding the id and redrawing before the request marks the row as loading at once. The finally
     * block removes it and redraws from the cached lists on success, failure or a 401 return. The
     * loadData started on success runs in parallel and redraws again when it finishes.
     */
    private fun acceptIdea(idea: IdeaBoxIdeaItem) {
        if (!canReviewIdeas || actionLoadingIdeaIds.contains(idea.ideaId)) {
            return
        }

        actionLoadingIdeaIds += idea.ideaId
        renderLists()

        lifecycleScope.launch {
            try {
                val result = ideaBoxRepository.acceptIdea(idea.ideaId)
                if (result.mailSent) {
                    showFlash(getString(R.string.idea_box_accept_done), FlashType.SUCCESS)
                } else {
                    showFlash(
                        getString(
                            R.string.idea_box_accept_done_mail_failed,
                            result.mailError.ifBlank { "-" }
                        ),
                        FlashType.WARNING
                    )
                }
                loadData()
            } catch (error: Exception) {
                if (handleCommonErrors(error)) {
                    return@launch
                }
                showFlash(
                    getString(R.string.operation_failed, error.message.orEmpty().ifBlank { "-" }),
                    FlashType.ERROR
                )
            } finally {
                actionLoadingIdeaIds.remove(idea.ideaId)
                renderLists()
            }
        }
    }

    /**
     * Follows the same loading-set pattern as acceptIdea, but calls the implement endpoint and
     * uses the implement messages.
     */
    private fun implementIdea(idea: IdeaBoxIdeaItem) {
        if (!canReviewIdeas || actionLoadingIdeaIds.contains(idea.ideaId)) {
            return
        }

        actionLoadingIdeaIds += idea.ideaId
        renderLists()

        lifecycleScope.launch {
            try {
                val result = ideaBoxRepository.implementIdea(idea.ideaId)
                if (result.mailSent) {
                    showFlash(getString(R.string.idea_box_implement_done), FlashType.SUCCESS)
                } else {
                    showFlash(
                        getString(
                            R.string.idea_box_implement_done_mail_failed,
                            result.mailError.ifBlank { "-" }
                        ),
                        FlashType.WARNING
                    )
                }
                loadData()
            } catch (error: Exception) {
                if (handleCommonErrors(error)) {
                    return@launch
                }
                showFlash(
                    getString(R.string.operation_failed, error.message.orEmpty().ifBlank { "-" }),
                    FlashType.ERROR
                )
            } finally {
                actionLoadingIdeaIds.remove(idea.ideaId)
                renderLists()
            }
        }
    }

    /**
     * A blank message hides the flash view. The text colour is chosen from the type: green for
     * success, orange for warning, red for error.
     */
    private fun showFlash(message: String, type: FlashType) {
        binding.flashMessageText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        binding.flashMessageText.text = message
        val colorRes = when (type) {
            FlashType.SUCCESS -> android.R.color.holo_green_dark
            FlashType.WARNING -> android.R.color.holo_orange_dark
            FlashType.ERROR -> android.R.color.holo_red_dark
        }
        binding.flashMessageText.setTextColor(
            ContextCompat.getColor(this, colorRes)
        )
    }

    /**
     * Session expiry is detected only by the substring "401" anywhere in the exception message. A
     * true result tells the caller that the redirect is done and it should stop.
     */
    private fun handleCommonErrors(error: Exception): Boolean {
        val message = error.message.orEmpty()
        if (!message.contains("401")) {
            return false
        }
        Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
        redirectToLogin()
        return true
    }

    /**
     * The session is cleared first, and then finish removes this screen so that Back does not
     * return to it.
     */
    private fun redirectToLogin() {
        authRepository.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Each value selects a text colour in showFlash.
     */
    private enum class FlashType {
        SUCCESS,
        WARNING,
        ERROR
    }
}
