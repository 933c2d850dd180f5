/*
 * Lists the signed-in user's own change requests and, when one is tapped, opens a bottom sheet
 * comparing an installation's current values with the values the request would produce. onCreate
 * builds both repositories over one shared API service and session manager, wires the list and
 * buttons, then either sends the user to login when there is no current user or calls loadData.
 * loadData runs in the lifecycle coroutine scope and fills the adapter; a failure whose message
 * contains "401" logs out and returns to login, and any other failure shows a toast. The sheet
 * turns each field into a row and renders the before and after columns through
 * buildComparisonText.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.ChangeRequestRepository
import com.solbevan.mobile.databinding.ActivityMyRequestsBinding
import com.solbevan.mobile.databinding.BottomSheetMyRequestComparisonBinding
import com.solbevan.mobile.domain.model.MyChangeRequestItem
import com.solbevan.mobile.presentation.home.MyChangeRequestAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

class MyRequestsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMyRequestsBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var changeRequestRepository: ChangeRequestRepository

    /**
     * Built when the activity is constructed, before onCreate runs; the click callback only fires
     * from the list, which is attached in onCreate, so the sheet never opens before the binding
     * and repositories exist.
     */
    private val adapter = MyChangeRequestAdapter { item ->
        showComparisonBottomSheet(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyRequestsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both repositories get the same SessionManager and RemoteApiService instances rather than
        // separate ones.
        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        changeRequestRepository = ChangeRequestRepository(apiService, sessionManager)

        binding.requestsRecycler.layoutManager = LinearLayoutManager(this)
        binding.requestsRecycler.adapter = adapter

        // Buttons are wired before the session check, but the check finishes the activity at once
        // when it fails, so they cannot be used in that case.
        binding.backButton.setOnClickListener { finish() }
        binding.refreshButton.setOnClickListener { loadData() }

        // Without a current user, logout is called before redirecting, and the early return keeps
        // loadData from ever running.
        if (authRepository.getCurrentUser() == null) {
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        loadData()
    }

    private fun loadData() {
        lifecycleScope.launch {
            try {
                // Refresh reruns this whole block, so each tap on the refresh button replaces the
                // list with a new result.
                val items = changeRequestRepository.getMine(200)
                adapter.submitList(items)
                // Clearing the text when items exist stops an empty message left by an earlier
                // refresh from staying on screen over a filled list.
                binding.emptyText.text = if (items.isEmpty()) getString(R.string.my_requests_empty) else ""
            } catch (ex: Exception) {
                // A null message becomes an empty string, which never contains "401", so such
                // failures take the generic toast branch.
                val message = ex.message.orEmpty()
                // An unauthorized response means the session is no longer valid
                if (message.contains("401")) {
                    Toast.makeText(this@MyRequestsActivity, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                    authRepository.logout()
                    startActivity(Intent(this@MyRequestsActivity, LoginActivity::class.java))
                    finish()
                } else {
                    // A blank message is shown as "-" so the formatted toast never has an empty
                    // slot.
                    Toast.makeText(
                        this@MyRequestsActivity,
                        getString(R.string.operation_failed, if (message.isBlank()) "-" else message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun showComparisonBottomSheet(item: MyChangeRequestItem) {
        val sheetBinding = BottomSheetMyRequestComparisonBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        val beforeItem = item.currentInstallation
        // The after state is the current installation with the requested changes applied, while
        // each row's changed flag comes from a separate isXChanged check on the requested changes.
        val afterItem = item.requestedChanges.applyTo(beforeItem)
        // Blank values become "-" in both columns, so an empty field still yields a readable line.
        val comparisonRows = listOf(
            ComparisonRow(
                label = getString(R.string.code),
                before = beforeItem.code.ifBlank { "-" },
                after = afterItem.code.ifBlank { "-" },
                changed = item.requestedChanges.isCodeChanged()
            ),
            ComparisonRow(
                label = getString(R.string.name),
                before = beforeItem.name.ifBlank { "-" },
                after = afterItem.name.ifBlank { "-" },
                changed = item.requestedChanges.isNameChanged()
            ),
            ComparisonRow(
                label = getString(R.string.sector),
                before = beforeItem.sector.ifBlank { "-" },
                after = afterItem.sector.ifBlank { "-" },
                changed = item.requestedChanges.isSectorChanged()
            ),
            ComparisonRow(
                label = getString(R.string.address),
                before = beforeItem.address.ifBlank { "-" },
                after = afterItem.address.ifBlank { "-" },
                changed = item.requestedChanges.isAddressChanged()
            ),
            ComparisonRow(
                label = getString(R.string.postal_code),
                before = beforeItem.postalCode.ifBlank { "-" },
                after = afterItem.postalCode.ifBlank { "-" },
                changed = item.requestedChanges.isPostalCodeChanged()
            ),
            ComparisonRow(
                label = getString(R.string.city),
                before = beforeItem.city.ifBlank { "-" },
                after = afterItem.city.ifBlank { "-" },
                changed = item.requestedChanges.isCityChanged()
            ),
            ComparisonRow(
                label = getString(R.string.access_info),
                before = beforeItem.accessInfo.ifBlank { "-" },
                after = afterItem.accessInfo.ifBlank { "-" },
                changed = item.requestedChanges.isAccessInfoChanged()
            ),
            ComparisonRow(
                label = getString(R.string.observation_pda),
                before = beforeItem.observationPda.ifBlank { "-" },
                after = afterItem.observationPda.ifBlank { "-" },
                changed = item.requestedChanges.isObservationPdaChanged()
            ),
            ComparisonRow(
                label = getString(R.string.acces_batiment),
                before = beforeItem.accesBatiment.ifBlank { "-" },
                after = afterItem.accesBatiment.ifBlank { "-" },
                changed = item.requestedChanges.isAccesBatimentChanged()
            ),
            ComparisonRow(
                label = getString(R.string.digicode),
                before = beforeItem.digicode.ifBlank { "-" },
                after = afterItem.digicode.ifBlank { "-" },
                changed = item.requestedChanges.isDigicodeChanged()
            )
        )
        // The header is formatted from the request id, the request type ("-" when blank) and the
        // status label.
        sheetBinding.headerText.text = getString(
            R.string.my_request_comparison_header,
            item.requestId,
            item.requestType.ifBlank { "-" },
            item.statusLabelFr()
        )
        sheetBinding.targetText.text = getString(
            R.string.my_request_target_value,
            item.targetInstallationCode.ifBlank { "-" }
        )
        // Both columns are built from the same list, so line N in each refers to the same field.
        sheetBinding.beforeText.text = buildComparisonText(comparisonRows, useAfterValues = false)
        sheetBinding.afterText.text = buildComparisonText(comparisonRows, useAfterValues = true)
        sheetBinding.changedHintText.text = getString(R.string.pending_changed_hint)
        // The hint is shown only when at least one row is flagged as changed; if every flag is
        // false it is removed from the layout with GONE.
        sheetBinding.changedHintText.visibility = if (comparisonRows.any { it.changed }) View.VISIBLE else View.GONE
        sheetBinding.closeButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(sheetBinding.root)
        dialog.show()
    }

    /**
     * Each row becomes one line, "marker label: value". For example, a changed City row whose
     * value is Lyon gives "* City: Lyon", while an unchanged row with a blank value gives "- City:
     * -". An empty list yields an empty string.
     */
    private fun buildComparisonText(rows: List<ComparisonRow>, useAfterValues: Boolean): String {
        return rows.joinToString("\n") { row ->
            val value = if (useAfterValues) row.after else row.before
            val marker = if (row.changed) "*" else "-"
            "$marker ${row.label}: $value"
        }
    }

    /**
     * Holds strings that are already ready for display, with "-" in place of blanks, together with
     * the flag that picks the line marker.
     */
    private data class ComparisonRow(
        val label: String,
        val before: String,
        val after: String,
        val changed: Boolean
    )
}
