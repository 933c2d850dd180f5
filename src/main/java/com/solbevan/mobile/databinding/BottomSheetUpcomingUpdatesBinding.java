/*
 * Binds the bottom_sheet_upcoming_updates layout to fifteen typed view references under a
 * LinearLayout root. Both inflate methods create the layout and route its root through bind, which
 * can also wrap a root inflated elsewhere. bind looks up the fifteen child views by resource id in
 * a fixed order and builds the object only when every one is found, so all public fields are
 * non-null. The object holds only the root and these references; showing, hiding and filling the
 * views is left to callers.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solbevan.mobile.R;

/**
 * The constructor is private, so instances come only from bind.
 */
public final class BottomSheetUpcomingUpdatesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton upcomingCloseButton;

    /**
     * Typed as the AndroidX NestedScrollView; if the element at this id in the layout were another
     * type, the assignment in bind would fail with ClassCastException.
     */
    @NonNull
    public final NestedScrollView upcomingContentScroll;

    @NonNull
    public final TextView upcomingContentText;

    /**
     * The edit field and its TextInputLayout are found by separate ids; bind does not check that
     * one sits inside the other.
     */
    @NonNull
    public final TextInputEditText upcomingEditInput;

    @NonNull
    public final TextInputLayout upcomingEditorLayout;

    @NonNull
    public final TextView upcomingEmptyText;

    @NonNull
    public final MaterialCardView upcomingErrorCard;

    @NonNull
    public final TextView upcomingErrorText;

    @NonNull
    public final ProgressBar upcomingLoadingProgress;

    @NonNull
    public final TextView upcomingOfflineText;

    @NonNull
    public final TextView upcomingRefreshingText;

    @NonNull
    public final MaterialButton upcomingRetryButton;

    @NonNull
    public final MaterialButton upcomingSaveButton;

    @NonNull
    public final TextView upcomingTitleText;

    @NonNull
    public final TextView upcomingUpdatedAtText;

    /**
     * Takes the fifteen views in the same order bind finds them, which is alphabetical by id name.
     */
    private BottomSheetUpcomingUpdatesBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton upcomingCloseButton, @NonNull NestedScrollView upcomingContentScroll,
            @NonNull TextView upcomingContentText, @NonNull TextInputEditText upcomingEditInput,
            @NonNull TextInputLayout upcomingEditorLayout, @NonNull TextView upcomingEmptyText,
            @NonNull MaterialCardView upcomingErrorCard, @NonNull TextView upcomingErrorText,
            @NonNull ProgressBar upcomingLoadingProgress, @NonNull TextView upcomingOfflineText,
            @NonNull TextView upcomingRefreshingText, @NonNull MaterialButton upcomingRetryButton,
            @NonNull MaterialButton upcomingSaveButton, @NonNull TextView upcomingTitleText,
            @NonNull TextView upcomingUpdatedAtText) {
        this.rootView = rootView;
        this.upcomingCloseButton = upcomingCloseButton;
        this.upcomingContentScroll = upcomingContentScroll;
        this.upcomingContentText = upcomingContentText;
        this.upcomingEditInput = upcomingEditInput;
        this.upcomingEditorLayout = upcomingEditorLayout;
        this.upcomingEmptyText = upcomingEmptyText;
        this.upcomingErrorCard = upcomingErrorCard;
        this.upcomingErrorText = upcomingErrorText;
        this.upcomingLoadingProgress = upcomingLoadingProgress;
        this.upcomingOfflineText = upcomingOfflineText;
        this.upcomingRefreshingText = upcomingRefreshingText;
        this.upcomingRetryButton = upcomingRetryButton;
        this.upcomingSaveButton = upcomingSaveButton;
        this.upcomingTitleText = upcomingTitleText;
        this.upcomingUpdatedAtText = upcomingUpdatedAtText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BottomSheetUpcomingUpdatesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root has no container layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetUpcomingUpdatesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater always receives false, so parent only supplies layout params; attaching is
        // done by hand below.
        View root = inflater.inflate(R.layout.bottom_sheet_upcoming_updates, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Routing through bind makes a layout lacking any of the fifteen ids fail right at
        // inflation.
        return bind(root);
    }

    @NonNull
    public static BottomSheetUpcomingUpdatesBinding bind(@NonNull View rootView) {
        // Stops at the first missing child view and reports its id.
        int id;
        // A failed lookup breaks out here, skipping the constructor call and reaching the throw
        // with id still naming the view that was not found.
        missingId: {
            // Lookups run in this order and stop at the first miss: if both upcomingEmptyText and
            // upcomingSaveButton are absent, the five lookups before upcomingEmptyText succeed,
            // the sixth fails, and the message names only upcomingEmptyText.
            id = R.id.upcomingCloseButton;
            MaterialButton upcomingCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (upcomingCloseButton == null) {
                break missingId;
            }

            id = R.id.upcomingContentScroll;
            NestedScrollView upcomingContentScroll = ViewBindings.findChildViewById(rootView, id);
            if (upcomingContentScroll == null) {
                break missingId;
            }

            id = R.id.upcomingContentText;
            TextView upcomingContentText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingContentText == null) {
                break missingId;
            }

            id = R.id.upcomingEditInput;
            TextInputEditText upcomingEditInput = ViewBindings.findChildViewById(rootView, id);
            if (upcomingEditInput == null) {
                break missingId;
            }

            id = R.id.upcomingEditorLayout;
            TextInputLayout upcomingEditorLayout = ViewBindings.findChildViewById(rootView, id);
            if (upcomingEditorLayout == null) {
                break missingId;
            }

            id = R.id.upcomingEmptyText;
            TextView upcomingEmptyText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingEmptyText == null) {
                break missingId;
            }

            id = R.id.upcomingErrorCard;
            MaterialCardView upcomingErrorCard = ViewBindings.findChildViewById(rootView, id);
            if (upcomingErrorCard == null) {
                break missingId;
            }

            id = R.id.upcomingErrorText;
            TextView upcomingErrorText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingErrorText == null) {
                break missingId;
            }

            id = R.id.upcomingLoadingProgress;
            ProgressBar upcomingLoadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (upcomingLoadingProgress == null) {
                break missingId;
            }

            id = R.id.upcomingOfflineText;
            TextView upcomingOfflineText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingOfflineText == null) {
                break missingId;
            }

            id = R.id.upcomingRefreshingText;
            TextView upcomingRefreshingText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingRefreshingText == null) {
                break missingId;
            }

            id = R.id.upcomingRetryButton;
            MaterialButton upcomingRetryButton = ViewBindings.findChildViewById(rootView, id);
            if (upcomingRetryButton == null) {
                break missingId;
            }

            id = R.id.upcomingSaveButton;
            MaterialButton upcomingSaveButton = ViewBindings.findChildViewById(rootView, id);
            if (upcomingSaveButton == null) {
                break missingId;
            }

            id = R.id.upcomingTitleText;
            TextView upcomingTitleText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingTitleText == null) {
                break missingId;
            }

            id = R.id.upcomingUpdatedAtText;
            TextView upcomingUpdatedAtText = ViewBindings.findChildViewById(rootView, id);
            if (upcomingUpdatedAtText == null) {
                break missingId;
            }

            // The root must be a LinearLayout; another root type throws ClassCastException here
            // even after all fifteen lookups succeed.
            return new BottomSheetUpcomingUpdatesBinding((LinearLayout) rootView, upcomingCloseButton,
                    upcomingContentScroll, upcomingContentText, upcomingEditInput, upcomingEditorLayout,
                    upcomingEmptyText, upcomingErrorCard, upcomingErrorText, upcomingLoadingProgress,
                    upcomingOfflineText, upcomingRefreshingText, upcomingRetryButton, upcomingSaveButton,
                    upcomingTitleText, upcomingUpdatedAtText);
        }
        // getResourceName turns the int id into its resource name, so the example above gives a
        // message ending in id/upcomingEmptyText.
        String missingId = rootView.getResources().getResourceName(id);
        // The missing view is reported as a NullPointerException rather than a dedicated exception
        // type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
