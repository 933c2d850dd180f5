/*
 * Binds the bottom_sheet_statistics_labor_details layout to typed view references. Both inflate
 * methods create the layout and hand its root to bind, which can also be called on a root inflated
 * elsewhere. bind looks up ten child views by resource id in a fixed order and builds the object
 * only when all ten are found, so every public field is non-null. The object holds no state beyond
 * these views and the root.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

/**
 * The constructor is private, so bind is the only way to get an instance.
 */
public final class BottomSheetStatisticsLaborDetailsBinding implements ViewBinding {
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

    @NonNull
    public final RecyclerView reportsRecycler;

    @NonNull
    public final MaterialButton sortButton;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView summaryText;

    @NonNull
    public final TextView titleText;

    private BottomSheetStatisticsLaborDetailsBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton closeButton, @NonNull TextView emptyText, @NonNull MaterialCardView errorCard,
            @NonNull TextView errorText, @NonNull ProgressBar loadingProgress, @NonNull RecyclerView reportsRecycler,
            @NonNull MaterialButton sortButton, @NonNull TextView subtitleText, @NonNull TextView summaryText,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.emptyText = emptyText;
        this.errorCard = errorCard;
        this.errorText = errorText;
        this.loadingProgress = loadingProgress;
        this.reportsRecycler = reportsRecycler;
        this.sortButton = sortButton;
        this.subtitleText = subtitleText;
        this.summaryText = summaryText;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetStatisticsLaborDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetStatisticsLaborDetailsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false to the inflater even when attaching, so parent only supplies layout params
        // here and attaching happens by hand below.
        View root = inflater.inflate(R.layout.bottom_sheet_statistics_labor_details, parent, false);
        // parent must be non-null when attachToParent is true, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Going through bind means a layout lacking any required id fails at inflation time.
        return bind(root);
    }

    @NonNull
    public static BottomSheetStatisticsLaborDetailsBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its id.
        int id;
        // Breaking out of this block skips the return and lands on the error path with id still
        // set.
        missingId: {
            // id is reassigned before each lookup; if closeButton and emptyText are found but
            // errorCard is not, the break leaves id at R.id.errorCard.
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

            id = R.id.reportsRecycler;
            RecyclerView reportsRecycler = ViewBindings.findChildViewById(rootView, id);
            if (reportsRecycler == null) {
                break missingId;
            }

            id = R.id.sortButton;
            MaterialButton sortButton = ViewBindings.findChildViewById(rootView, id);
            if (sortButton == null) {
                break missingId;
            }

            id = R.id.subtitleText;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = R.id.summaryText;
            TextView summaryText = ViewBindings.findChildViewById(rootView, id);
            if (summaryText == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other type throws ClassCastException here,
            // after all ten lookups pass.
            return new BottomSheetStatisticsLaborDetailsBinding((LinearLayout) rootView, closeButton, emptyText,
                    errorCard, errorText, loadingProgress, reportsRecycler, sortButton, subtitleText, summaryText,
                    titleText);
        }
        // Converts the numeric id to its resource name, so the errorCard case yields a message
        // ending in id/errorCard.
        String missingId = rootView.getResources().getResourceName(id);
        // Only the first missing id is reported, even when several views are absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
