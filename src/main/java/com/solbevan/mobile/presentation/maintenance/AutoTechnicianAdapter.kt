/*
 * Lists maintenance technicians as rows of name, email and an active switch, keeping its own copy
 * of the rows and reporting each edit by position. submitList replaces the rows, and the editable
 * property turns input on or off for all rows; both rebind everything. While editable, each row's
 * listeners look up the current position, write an edited copy back into the list and call
 * onRowChanged. The adapter is not notified, so the row isn't rebound while the user types.
 */
package com.solbevan.mobile.presentation.maintenance

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemMaintenanceAutoTechnicianBinding
import com.solbevan.mobile.domain.model.MaintenanceTechnician

class AutoTechnicianAdapter(
    private val onRowChanged: (position: Int, row: MaintenanceTechnician) -> Unit
) : RecyclerView.Adapter<AutoTechnicianAdapter.AutoTechnicianViewHolder>() {

    private val items = mutableListOf<MaintenanceTechnician>()
    /**
     * Setting it rebinds every row so inputs and listeners follow the new mode.
     */
    var editable = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun submitList(rows: List<MaintenanceTechnician>) {
        items.clear()
        items.addAll(rows)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoTechnicianViewHolder {
        val binding = ItemMaintenanceAutoTechnicianBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return AutoTechnicianViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AutoTechnicianViewHolder, position: Int) {
        holder.bind(items[position], editable)
    }

    override fun getItemCount(): Int = items.size

    inner class AutoTechnicianViewHolder(
        private val binding: ItemMaintenanceAutoTechnicianBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        private var nameWatcher: TextWatcher? = null
        private var emailWatcher: TextWatcher? = null

        fun bind(item: MaintenanceTechnician, editable: Boolean) {
            // Listeners are detached before values are written, so the setText and isChecked calls
            // below don't fire edit callbacks.
            nameWatcher?.let { binding.autoTechNameInput.removeTextChangedListener(it) }
            emailWatcher?.let { binding.autoTechEmailInput.removeTextChangedListener(it) }
            binding.autoTechActiveSwitch.setOnCheckedChangeListener(null)

            // Text is replaced only when it differs, so rebinding with the same values leaves the
            // field's content and cursor alone.
            if (binding.autoTechNameInput.text?.toString() != item.name) {
                binding.autoTechNameInput.setText(item.name)
            }
            if (binding.autoTechEmailInput.text?.toString() != item.email) {
                binding.autoTechEmailInput.setText(item.email)
            }
            binding.autoTechActiveSwitch.isChecked = item.enabled
            binding.autoTechNameInput.isEnabled = editable
            binding.autoTechEmailInput.isEnabled = editable
            binding.autoTechActiveSwitch.isEnabled = editable
            // Read-only rows get no listeners; the ones removed above stay detached.
            if (!editable) {
                return
            }

            nameWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val value = s?.toString().orEmpty()
                    // Position is read when the event fires rather than captured at bind, so it
                    // follows moved rows. With NO_POSITION the edit is dropped.
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    val current = items[position]
                    // Unchanged text fires no callback, which also covers text equal to what the
                    // list already holds.
                    if (current.name == value) return
                    val changed = current.copy(name = value)
                    // For example, typing "a" into an empty name at position 2 stores a copy named
                    // "a" at index 2 and calls onRowChanged(2, copy).
                    items[position] = changed
                    onRowChanged(position, changed)
                }
            }
            binding.autoTechNameInput.addTextChangedListener(nameWatcher)

            emailWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val value = s?.toString().orEmpty()
                    val position = bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    val current = items[position]
                    if (current.email == value) return
                    val changed = current.copy(email = value)
                    items[position] = changed
                    onRowChanged(position, changed)
                }
            }
            binding.autoTechEmailInput.addTextChangedListener(emailWatcher)

            // Same pattern for the switch: turning off an enabled row 0 stores a copy with enabled
            // false and reports position 0.
            binding.autoTechActiveSwitch.setOnCheckedChangeListener { _, checked ->
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                val current = items[position]
                if (current.enabled == checked) return@setOnCheckedChangeListener
                val changed = current.copy(enabled = checked)
                items[position] = changed
                onRowChanged(position, changed)
            }
        }
    }
}
