/*
 * Binds a maintenance-run card and exposes its three text views, the meta, status and summary
 * lines, as final fields beside the root. inflate builds the view tree and passes it to bind,
 * which looks up each text view by id and throws at the first one that is absent. A binding is
 * constructed only after all three are found.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ItemMaintenanceRunBinding implements ViewBinding {
  /**
   * Root card, exposed through getRoot.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView runMetaText;

  @NonNull
  public final TextView runStatusText;

  @NonNull
  public final TextView runSummaryText;

  private ItemMaintenanceRunBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView runMetaText, @NonNull TextView runStatusText,
      @NonNull TextView runSummaryText) {
    this.rootView = rootView;
    this.runMetaText = runMetaText;
    this.runStatusText = runStatusText;
    this.runSummaryText = runSummaryText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMaintenanceRunBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment; the caller places getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMaintenanceRunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false yields parent-fitted layout params while leaving attachment to the
    // addView below.
    View root = inflater.inflate(R.layout.item_maintenance_run, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMaintenanceRunBinding bind(@NonNull View rootView) {
    // Tracks the current lookup so the error reports the right id.
    int id;
    // Checks run meta, then status, then summary. Example: if runStatusText is missing,
    // runMetaText is found, the second check exits, and the summary is never looked up.
    missingId: {
      id = R.id.runMetaText;
      TextView runMetaText = ViewBindings.findChildViewById(rootView, id);
      if (runMetaText == null) {
        break missingId;
      }

      id = R.id.runStatusText;
      TextView runStatusText = ViewBindings.findChildViewById(rootView, id);
      if (runStatusText == null) {
        break missingId;
      }

      id = R.id.runSummaryText;
      TextView runSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (runSummaryText == null) {
        break missingId;
      }

      // The cast expects the layout root to be a MaterialCardView and throws ClassCastException
      // otherwise.
      return new ItemMaintenanceRunBinding((MaterialCardView) rootView, runMetaText, runStatusText,
          runSummaryText);
    }
    // Reports the first missing child by resource name as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
