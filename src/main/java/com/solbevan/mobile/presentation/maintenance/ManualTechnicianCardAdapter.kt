/*
 * Shows manual maintenance rows as RecyclerView cards and reports every user edit through three
 * callbacks keyed by adapter position and column. submit stores the rows along with adapter-wide
 * settings: visible columns, edit permission, and technician and sort choices. onBindViewHolder
 * hands those settings to each holder. Each control is rebound in the same order: detach the old
 * listener, set the value, then attach a new listener, so values set by code never reach the
 * callbacks. Edits are only reported, and the rows list changes only when submit is called again.
 */
package com.solbevan.mobile.presentation.maintenance

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemMaintenanceManualCardBinding
import com.solbevan.mobile.domain.model.MaintenanceManualRow

class ManualTechnicianCardAdapter(
    private val onBooleanChanged: (position: Int, column: ManualTableColumn, value: Boolean) -> Unit,
    private val onTextChanged: (position: Int, column: ManualTableColumn, value: String) -> Unit,
    private val onRemove: (position: Int) -> Unit
) : RecyclerView.Adapter<ManualTechnicianCardAdapter.ManualCardViewHolder>() {

    /**
     * Adapter-owned copy of the rows; submit clears it and refills it in full.
     */
    private val rows = mutableListOf<MaintenanceManualRow>()
    /**
     * Value used before the first submit; held as a set, so a reordered column list does not count
     * as a change.
     */
    private var visibleColumns: Set<ManualTableColumn> = setOf(ManualTableColumn.TECHNICIAN)
    /**
     * Holds normalized names; when empty, bindTechnician offers every technician option without
     * filtering.
     */
    private var allowedTechnicians: Set<String> = emptySet()
    private var technicianOptions: List<String> = emptyList()
    private var sortOptions: List<String> = emptyList()
    /**
     * When false, the technician is shown as plain text instead of an editable dropdown.
     */
    private var canEditTechnician: Boolean = false

    fun submit(
        nextRows: List<MaintenanceManualRow>,
        columns: List<ManualTableColumn>,
        canEditTechnician: Boolean,
        allowedTechnicians: List<String>,
        technicianOptions: List<String>,
        sortOptions: List<String>
    ) {
        // Snapshots the old state before it is overwritten so the change checks below can compare
        // old against new.
        val oldRows = rows.toList()
        val oldColumns = visibleColumns
        val oldCanEditTechnician = this.canEditTechnician
        val oldAllowedTechnicians = this.allowedTechnicians
        val oldTechnicianOptions = this.technicianOptions
        val oldSortOptions = this.sortOptions
        val newColumns = columns.toSet()
        // Uses the same normalization that bindTechnician applies to each option, so the
        // membership test compares like with like.
        val newAllowedTechnicians = allowedTechnicians
            .map { MaintenanceManualPolicy.normalizeTechnicianName(it) }
            .toSet()
        // Trims options and drops blank ones; for example [" A ", "  "] becomes ["A"].
        val newTechnicianOptions = technicianOptions.map { it.trim() }.filter { it.isNotBlank() }
        val columnsChanged = oldColumns != newColumns
        val editableChanged = oldCanEditTechnician != canEditTechnician
        visibleColumns = newColumns
        this.canEditTechnician = canEditTechnician
        this.allowedTechnicians = newAllowedTechnicians
        this.technicianOptions = newTechnicianOptions
        // Sort options are stored exactly as given, without trimming.
        this.sortOptions = sortOptions
        rows.clear()
        rows.addAll(nextRows)
        val metadataChanged = oldAllowedTechnicians != newAllowedTechnicians ||
            oldTechnicianOptions != newTechnicianOptions ||
            oldSortOptions != sortOptions
        // Any configuration or size change rebinds everything; otherwise only changed rows are refreshed.
        if (columnsChanged || editableChanged || metadataChanged || oldRows.size != nextRows.size) {
            notifyDataSetChanged()
            return
        }
        // Reached only when the settings are unchanged and the size matches. Rows are compared by
        // equals at each index, so a row that moved counts as changed at both of its indices; with
        // three rows where only index 1 differs, only notifyItemChanged(1) fires.
        nextRows.indices.forEach { index ->
            if (oldRows[index] != nextRows[index]) {
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManualCardViewHolder {
        val binding = ItemMaintenanceManualCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ManualCardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ManualCardViewHolder, position: Int) {
        // Every bind gets the adapter-wide settings, which is why submit rebinds all rows when any
        // of them change.
        holder.bind(rows[position], visibleColumns, canEditTechnician, allowedTechnicians, technicianOptions, sortOptions)
    }

    override fun getItemCount(): Int = rows.size

    inner class ManualCardViewHolder(
        private val binding: ItemMaintenanceManualCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Kept per holder so a recycled holder can detach the watcher left by its previous row;
         * without this, watchers would pile up and one keystroke would fire several callbacks.
         */
        private var technicianWatcher: TextWatcher? = null
        private var emailWatcher: TextWatcher? = null
        private var sortWatcher: TextWatcher? = null

        fun bind(
            item: MaintenanceManualRow,
            columns: Set<ManualTableColumn>,
            canEditTechnician: Boolean,
            allowedTechnicians: Set<String>,
            technicianOptions: List<String>,
            sortOptions: List<String>
        ) {
            // The technician field is bound whatever the column set contains.
            bindTechnician(item.technician, canEditTechnician, allowedTechnicians, technicianOptions)
            bindToggle(binding.rowActive, columns.contains(ManualTableColumn.ACTIVE), item.active, ManualTableColumn.ACTIVE)
            bindToggle(binding.rowExcel, columns.contains(ManualTableColumn.EXCEL), item.excel, ManualTableColumn.EXCEL)
            bindToggle(binding.rowPdf, columns.contains(ManualTableColumn.PDF), item.pdf, ManualTableColumn.PDF)
            bindToggle(binding.rowEmail, columns.contains(ManualTableColumn.EMAIL), item.email, ManualTableColumn.EMAIL)
            bindEmailAddress(item.emailAddress, columns.contains(ManualTableColumn.EMAIL_ADDRESS))
            bindSort(item.sort, columns.contains(ManualTableColumn.SORT), sortOptions)

            // The remove button is shown only when the ACTION column is present.
            binding.removeButton.visibility = if (columns.contains(ManualTableColumn.ACTION)) View.VISIBLE else View.GONE
            binding.removeButton.setOnClickListener {
                // Reads the position at click time, so the value stays correct after rows shift;
                // NO_POSITION is ignored.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onRemove(pos)
            }
        }

        private fun bindTechnician(
            value: String,
            canEdit: Boolean,
            allowedTechnicians: Set<String>,
            technicianOptions: List<String>
        ) {
            // Read-only path; the watcher is detached, but its reference is kept and removed again
            // on the next editable bind.
            if (!canEdit) {
                binding.manualTechnicianName.visibility = View.VISIBLE
                binding.manualTechnicianName.text = value
                binding.technicianLayout.visibility = View.GONE
                technicianWatcher?.let(binding.manualTechnicianInput::removeTextChangedListener)
                return
            }

            binding.manualTechnicianName.visibility = View.GONE
            binding.technicianLayout.visibility = View.VISIBLE
            // For example, if the allowed set holds only the normalized form of "A", only options
            // that normalize to it remain.
            val options = if (allowedTechnicians.isEmpty()) {
                technicianOptions
            } else {
                technicianOptions.filter { MaintenanceManualPolicy.normalizeTechnicianName(it) in allowedTechnicians }
            }
            val adapter = ArrayAdapter(
                binding.root.context,
                android.R.layout.simple_list_item_1,
                options
            )
            binding.manualTechnicianInput.setAdapter(adapter)
            // Suggestions appear after one typed character.
            binding.manualTechnicianInput.threshold = 1
            // Detaching first means the setText below does not report the bound value as a user
            // edit.
            technicianWatcher?.let(binding.manualTechnicianInput::removeTextChangedListener)
            // Skipping setText when the text already matches leaves the cursor alone when a row is
            // rebound with the same value.
            if (binding.manualTechnicianInput.text?.toString() != value) {
                // Passing false sets the text without filtering, so the suggestion list does not
                // pop up during binding.
                binding.manualTechnicianInput.setText(value, false)
            }
            technicianWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Reports the whole current text on each change, for the position the holder
                    // has at that moment.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Qualified so it calls the constructor callback and not the watcher's own
                        // onTextChanged override, which has the same name.
                        this@ManualTechnicianCardAdapter.onTextChanged(pos, ManualTableColumn.TECHNICIAN, s?.toString().orEmpty())
                    }
                }
            }
            binding.manualTechnicianInput.addTextChangedListener(technicianWatcher)
        }

        private fun bindToggle(container: View, allowed: Boolean, checked: Boolean, column: ManualTableColumn) {
            // A hidden toggle keeps whatever listener it had before.
            container.visibility = if (allowed) View.VISIBLE else View.GONE
            if (!allowed) return
            // Only the four boolean columns map to a switch; any other column returns after its
            // container has been made visible.
            val toggle = when (column) {
                ManualTableColumn.ACTIVE -> binding.activeSwitch
                ManualTableColumn.EXCEL -> binding.excelSwitch
                ManualTableColumn.PDF -> binding.pdfSwitch
                ManualTableColumn.EMAIL -> binding.emailSwitch
                else -> return
            }
            // Clearing the listener first keeps isChecked from firing onBooleanChanged with the
            // bound value as if the user had toggled it.
            toggle.setOnCheckedChangeListener(null)
            toggle.isChecked = checked
            toggle.setOnCheckedChangeListener { _, isChecked ->
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onBooleanChanged(pos, column, isChecked)
                }
            }
        }

        private fun bindEmailAddress(value: String, allowed: Boolean) {
            binding.emailAddressLayout.visibility = if (allowed) View.VISIBLE else View.GONE
            // Unlike bindToggle, this removes the watcher even when the field ends up hidden.
            emailWatcher?.let(binding.emailAddressInput::removeTextChangedListener)
            if (!allowed) return
            if (binding.emailAddressInput.text?.toString() != value) {
                binding.emailAddressInput.setText(value)
            }
            // A new watcher is created on every bind and saved so the next bind can remove it.
            emailWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        this@ManualTechnicianCardAdapter.onTextChanged(pos, ManualTableColumn.EMAIL_ADDRESS, s?.toString().orEmpty())
                    }
                }
            }
            binding.emailAddressInput.addTextChangedListener(emailWatcher)
        }

        private fun bindSort(value: String, allowed: Boolean, sortOptions: List<String>) {
            binding.sortLayout.visibility = if (allowed) View.VISIBLE else View.GONE
            // Removed before the visibility check, so a hidden sort field never reports edits.
            sortWatcher?.let(binding.sortInput::removeTextChangedListener)
            if (!allowed) return
            // A new adapter is built on every bind from the current sort options.
            val adapter = ArrayAdapter(
                binding.root.context,
                android.R.layout.simple_list_item_1,
                sortOptions
            )
            binding.sortInput.setAdapter(adapter)
            binding.sortInput.threshold = 1
            // The stored value is trimmed for display; because the watcher is detached, the
            // trimmed text is sent back only if the user edits it.
            val selected = value.trim()
            if (binding.sortInput.text?.toString() != selected) {
                binding.sortInput.setText(selected, false)
            }
            sortWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Reports the raw text untrimmed for the position the holder has at that
                    // moment.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        this@ManualTechnicianCardAdapter.onTextChanged(pos, ManualTableColumn.SORT, s?.toString().orEmpty())
                    }
                }
            }
            binding.sortInput.addTextChangedListener(sortWatcher)
        }
    }
}
