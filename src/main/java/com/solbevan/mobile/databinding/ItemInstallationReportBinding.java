/*
 * Holds one inflated installation-report card and exposes its root card and five child views as
 * final fields, so callers reach them without repeated lookups. Both inflate overloads end in
 * bind, which finds every child by id and fails fast if any is absent before it calls the private
 * constructor. Because bind is the only path to that constructor, every field of an existing
 * instance is non-null.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ItemInstallationReportBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, which narrows the interface's View return type to
   * MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final MaterialButton detailButton;

  @NonNull
  public final TextView reportIdText;

  @NonNull
  public final TextView technicianText;

  @NonNull
  public final TextView valueText;

  private ItemInstallationReportBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView dateText, @NonNull MaterialButton detailButton,
      @NonNull TextView reportIdText, @NonNull TextView technicianText,
      @NonNull TextView valueText) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.detailButton = detailButton;
    this.reportIdText = reportIdText;
    this.technicianText = technicianText;
    this.valueText = valueText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstallationReportBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so prefer the
    // three-argument form when the card will live inside one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstallationReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that fit it. Attaching is always
    // left to the explicit addView below, so the root stays detached when attachToParent is false.
    View root = inflater.inflate(R.layout.item_installation_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstallationReportBinding bind(@NonNull View rootView) {
    // Holds the id being tried at each step, so that after a break it names the child that was
    // missing.
    int id;
    // Lookups run in order and the first null result exits the block. Example: if the card lacks
    // detailButton, dateText is found, the second check breaks out, and the error names
    // detailButton and none of the later ids.
    missingId: {
      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.detailButton;
      MaterialButton detailButton = ViewBindings.findChildViewById(rootView, id);
      if (detailButton == null) {
        break missingId;
      }

      id = R.id.reportIdText;
      TextView reportIdText = ViewBindings.findChildViewById(rootView, id);
      if (reportIdText == null) {
        break missingId;
      }

      id = R.id.technicianText;
      TextView technicianText = ViewBindings.findChildViewById(rootView, id);
      if (technicianText == null) {
        break missingId;
      }

      id = R.id.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // The cast requires the bound root to be a MaterialCardView; any other root type throws
      // ClassCastException here rather than the NullPointerException below.
      return new ItemInstallationReportBinding((MaterialCardView) rootView, dateText, detailButton,
          reportIdText, technicianText, valueText);
    }
    // getResourceName returns the package:type/entry form, so the message reads like Missing
    // required view with ID: com.solbevan.mobile:id/detailButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
