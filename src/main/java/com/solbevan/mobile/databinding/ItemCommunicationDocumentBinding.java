/*
 * Binds the item_communication_document layout to three TextViews and a MaterialButton under a
 * LinearLayout root. Both inflate methods pass the new root to bind, which finds the four views by
 * id in a fixed order and builds the object only when all are present, so every field is non-null.
 * No listeners or text are set here.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.solbevan.mobile.R;

/**
 * Only bind can create an instance, since the constructor is private.
 */
public final class ItemCommunicationDocumentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView documentDateText;

    @NonNull
    public final TextView documentNameText;

    @NonNull
    public final TextView documentTargetText;

    /**
     * Typed as MaterialButton; a view of another type at this id would make the assignment in bind
     * throw ClassCastException.
     */
    @NonNull
    public final MaterialButton downloadDocumentButton;

    private ItemCommunicationDocumentBinding(@NonNull LinearLayout rootView, @NonNull TextView documentDateText,
            @NonNull TextView documentNameText, @NonNull TextView documentTargetText,
            @NonNull MaterialButton downloadDocumentButton) {
        this.rootView = rootView;
        this.documentDateText = documentDateText;
        this.documentNameText = documentNameText;
        this.documentTargetText = documentTargetText;
        this.downloadDocumentButton = downloadDocumentButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCommunicationDocumentBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent leaves the root without container layout params and unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCommunicationDocumentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets false every time; parent only shapes layout params, and attaching
        // follows below.
        View root = inflater.inflate(R.layout.item_communication_document, parent, false);
        // A true attachToParent requires a non-null parent because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCommunicationDocumentBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its id.
        int id;
        // Each miss breaks out with id naming that view; if the three text views exist but
        // downloadDocumentButton does not, the message ends in id/downloadDocumentButton.
        missingId: {
            id = R.id.documentDateText;
            TextView documentDateText = ViewBindings.findChildViewById(rootView, id);
            if (documentDateText == null) {
                break missingId;
            }

            id = R.id.documentNameText;
            TextView documentNameText = ViewBindings.findChildViewById(rootView, id);
            if (documentNameText == null) {
                break missingId;
            }

            id = R.id.documentTargetText;
            TextView documentTargetText = ViewBindings.findChildViewById(rootView, id);
            if (documentTargetText == null) {
                break missingId;
            }

            id = R.id.downloadDocumentButton;
            MaterialButton downloadDocumentButton = ViewBindings.findChildViewById(rootView, id);
            if (downloadDocumentButton == null) {
                break missingId;
            }

            // Throws ClassCastException when the root is not a LinearLayout, even after all four
            // views are found.
            return new ItemCommunicationDocumentBinding((LinearLayout) rootView, documentDateText, documentNameText,
                    documentTargetText, downloadDocumentButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
