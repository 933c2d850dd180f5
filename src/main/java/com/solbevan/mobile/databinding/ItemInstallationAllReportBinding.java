/*
 * Holds the four text views of the item_installation_all_report layout together with its
 * MaterialCardView root. Both inflate overloads inflate that layout and pass the root to bind.
 * bind resolves dateText, deviceText, hoursText and previewText by id in that order and returns
 * the holder only if all four exist. Otherwise it throws with the resource name of the first
 * missing one.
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

public final class ItemInstallationAllReportBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView deviceText;

  @NonNull
  public final TextView hoursText;

  @NonNull
  public final TextView previewText;

  private ItemInstallationAllReportBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView dateText, @NonNull TextView deviceText, @NonNull TextView hoursText,
      @NonNull TextView previewText) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.deviceText = deviceText;
    this.hoursText = hoursText;
    this.previewText = previewText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstallationAllReportBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the card's XML layout parameters unapplied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstallationAllReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the card itself for bind. The addView below does
    // the attaching and needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_installation_all_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstallationAllReportBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // With hoursText and previewText both missing, the search stops at hoursText, and that id is
    // the one reported.
    missingId: {
      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.deviceText;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.hoursText;
      TextView hoursText = ViewBindings.findChildViewById(rootView, id);
      if (hoursText == null) {
        break missingId;
      }

      id = R.id.previewText;
      TextView previewText = ViewBindings.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      // A root of another type throws ClassCastException at this cast.
      return new ItemInstallationAllReportBinding((MaterialCardView) rootView, dateText, deviceText,
          hoursText, previewText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
