/*
 * Binds the bottom_sheet_statistics_report_sheet layout to typed view references. The inflate
 * methods create the layout and pass its root to bind, which can also wrap a root inflated
 * elsewhere. bind finds eight child views by resource id, in a fixed order, and builds the object
 * only when all eight exist, so callers read the public fields without null checks. Beyond the
 * root and these views the object keeps no state.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

/**
 * Reachable only through bind, as the constructor is private.
 */
public final class BottomSheetStatisticsReportSheetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton closeButton;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final MaterialCardView errorCard;

    @NonNull
    public final TextView errorText;

    @NonNull
    public final ProgressBar loadingProgress;

    /**
     * Held alongside resolutionText as a separate reference; bind checks each by its own id and
     * not how they are nested.
     */
    @NonNull
    public final ScrollView resolutionScroll;

    @NonNull
    public final TextView resolutionText;

    @NonNull
    public final TextView titleText;

    private BottomSheetStatisticsReportSheetBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton closeButton, @NonNull TextView emptyText, @NonNull MaterialCardView errorCard,
            @NonNull TextView errorText, @NonNull ProgressBar loadingProgress, @NonNull ScrollView resolutionScroll,
            @NonNull TextView resolutionText, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.emptyText = emptyText;
        this.errorCard = errorCard;
        this.errorText = errorText;
        this.loadingProgress = loadingProgress;
        this.resolutionScroll = resolutionScroll;
        this.resolutionText = resolutionText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetStatisticsReportSheetBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root receives no container layout params and is left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetStatisticsReportSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is always passed to the inflater, so parent only shapes layout params; attaching
        // is done below.
        View root = inflater.inflate(R.layout.bottom_sheet_statistics_report_sheet, parent, false);
        // A true attachToParent needs a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BottomSheetStatisticsReportSheetBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its id.
        int id;
        // A failed lookup breaks out of this block, skipping the return and reaching the throw
        // with id naming that view.
        missingId: {
            id = R.id.closeButton;
            MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.errorCard;
            MaterialCardView errorCard = ViewBindings.findChildViewById(rootView, id);
            if (errorCard == null) {
                break missingId;
            }

            id = R.id.errorText;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.loadingProgress;
            ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgress == null) {
                break missingId;
            }

            // If the five views above are found but resolutionScroll is not, id stays
            // R.id.resolutionScroll and the message ends in id/resolutionScroll.
            id = R.id.resolutionScroll;
            ScrollView resolutionScroll = ViewBindings.findChildViewById(rootView, id);
            if (resolutionScroll == null) {
                break missingId;
            }

            id = R.id.resolutionText;
            TextView resolutionText = ViewBindings.findChildViewById(rootView, id);
            if (resolutionText == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout, even when all eight
            // views were found.
            return new BottomSheetStatisticsReportSheetBinding((LinearLayout) rootView, closeButton, emptyText,
                    errorCard, errorText, loadingProgress, resolutionScroll, resolutionText, titleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Surfaces as a NullPointerException and names only the first missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
