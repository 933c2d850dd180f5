/*
 * Binds the item_audit_kpi layout, a LinearLayout root with two TextViews found by id,
 * kpiLabelText and kpiValueText. The inflate methods route the new root through bind, which throws
 * unless both views are present.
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

public final class ItemAuditKpiBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView kpiLabelText;

    @NonNull
    public final TextView kpiValueText;

    private ItemAuditKpiBinding(@NonNull LinearLayout rootView, @NonNull TextView kpiLabelText,
            @NonNull TextView kpiValueText) {
        this.rootView = rootView;
        this.kpiLabelText = kpiLabelText;
        this.kpiValueText = kpiValueText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemAuditKpiBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no container layout params and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemAuditKpiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false goes to the inflater regardless, so parent only provides layout params; attaching
        // to a non-null parent happens below.
        View root = inflater.inflate(R.layout.item_audit_kpi, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemAuditKpiBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its id.
        int id;
        // If kpiLabelText is found but kpiValueText is not, id is left at R.id.kpiValueText when
        // the block is exited, and the message ends in id/kpiValueText.
        missingId: {
            id = R.id.kpiLabelText;
            TextView kpiLabelText = ViewBindings.findChildViewById(rootView, id);
            if (kpiLabelText == null) {
                break missingId;
            }

            id = R.id.kpiValueText;
            TextView kpiValueText = ViewBindings.findChildViewById(rootView, id);
            if (kpiValueText == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here.
            return new ItemAuditKpiBinding((LinearLayout) rootView, kpiLabelText, kpiValueText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Reports only the first missing view, as a NullPointerException.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
