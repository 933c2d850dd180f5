/*
 * Binds the item_audit_row layout to two TextViews, rowSubtitleText and rowTitleText, under a
 * LinearLayout root. Whether reached through inflate or called directly, bind returns an instance
 * only when both views exist.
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

import com.solbevan.mobile.R;

public final class ItemAuditRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView rowSubtitleText;

    @NonNull
    public final TextView rowTitleText;

    private ItemAuditRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowSubtitleText,
            @NonNull TextView rowTitleText) {
        this.rootView = rootView;
        this.rowSubtitleText = rowSubtitleText;
        this.rowTitleText = rowTitleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAuditRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root is built with no container layout params and left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAuditRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Only layout params come from parent here; attaching needs a non-null parent and is done
        // by addView below.
        View root = inflater.inflate(R.layout.item_audit_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemAuditRowBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its id.
        int id;
        // rowSubtitleText is looked up first, so if both views are absent the message names
        // rowSubtitleText, not rowTitleText.
        missingId: {
            id = R.id.rowSubtitleText;
            TextView rowSubtitleText = ViewBindings.findChildViewById(rootView, id);
            if (rowSubtitleText == null) {
                break missingId;
            }

            id = R.id.rowTitleText;
            TextView rowTitleText = ViewBindings.findChildViewById(rootView, id);
            if (rowTitleText == null) {
                break missingId;
            }

            // Casting requires a LinearLayout root; other types throw ClassCastException.
            return new ItemAuditRowBinding((LinearLayout) rootView, rowSubtitleText, rowTitleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The text ends with the resource name of the missing id, for example id/rowTitleText when
        // only that view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
