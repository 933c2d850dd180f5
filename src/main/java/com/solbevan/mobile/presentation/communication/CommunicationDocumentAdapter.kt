/*
 * Shows sent communication documents in a list, one row per document with its file name, target
 * label, sent date and a download button. The owner replaces the whole list through submit, and a
 * tap on a row's download button passes that row's document to the onDownload callback.
 */
package com.solbevan.mobile.presentation.communication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ItemCommunicationDocumentBinding
import com.solbevan.mobile.domain.model.CommunicationDocument
import com.solbevan.mobile.presentation.shared.DateFormatter

class CommunicationDocumentAdapter(
    private val onDownload: (CommunicationDocument) -> Unit,
) : RecyclerView.Adapter<CommunicationDocumentAdapter.DocumentViewHolder>() {
    private val items = mutableListOf<CommunicationDocument>()

    /**
     * Copies the new documents into the adapter's own list and redraws every row, since there is
     * no diffing against the old list.
     */
    fun submit(next: List<CommunicationDocument>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentViewHolder {
        val binding = ItemCommunicationDocumentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DocumentViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class DocumentViewHolder(
        private val binding: ItemCommunicationDocumentBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CommunicationDocument) {
            binding.documentNameText.text = item.fileName
            binding.documentTargetText.text = item.targetLabel
            // A sentAtTs of zero or below goes to the formatter as null, not as the epoch moment
            // 0.
            binding.documentDateText.text = DateFormatter.format(item.sentAtTs.takeIf { it > 0L })
            // Visibility is set on every bind because holders are reused, so a row without an
            // attachment never keeps a button from an earlier row.
            binding.downloadDocumentButton.visibility = if (item.attachmentId != null) View.VISIBLE else View.GONE
            binding.downloadDocumentButton.setOnClickListener { onDownload(item) }
        }
    }
}
