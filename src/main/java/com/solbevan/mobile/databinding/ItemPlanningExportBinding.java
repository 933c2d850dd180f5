/*
 * Binds the card row from R.layout.item_planning_export, giving direct access to one
 * MaterialButton and two TextViews. The inflate methods inflate the layout and then delegate to
 * bind. bind looks up the three children by id and either builds the immutable holder or throws,
 * naming the first missing view.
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

public final class ItemPlanningExportBinding implements ViewBinding {
  /**
   * This field is set from bind's cast of the given root, so the layout's root must be a
   * MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton downloadButton;

  @NonNull
  public final TextView fileMetaText;

  @NonNull
  public final TextView fileNameText;

  private ItemPlanningExportBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton downloadButton, @NonNull TextView fileMetaText,
      @NonNull TextView fileNameText) {
    this.rootView = rootView;
    this.downloadButton = downloadButton;
    this.fileMetaText = fileMetaText;
    this.fileNameText = fileNameText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanningExportBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_ attributes are ignored when the row is inflated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanningExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the card as the returned view; attaching happens
    // below when requested.
    View root = inflater.inflate(R.layout.item_planning_export, parent, false);
    if (attachToParent) {
      // This call throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanningExportBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // Breaking out of this block on a null lookup skips construction and leaves id naming the
    // child that was not found.
    missingId: {
      id = R.id.downloadButton;
      // The lookup result is cast to MaterialButton on assignment, so a view of another type under
      // this id throws ClassCastException.
      MaterialButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.fileMetaText;
      TextView fileMetaText = ViewBindings.findChildViewById(rootView, id);
      if (fileMetaText == null) {
        break missingId;
      }

      id = R.id.fileNameText;
      TextView fileNameText = ViewBindings.findChildViewById(rootView, id);
      if (fileNameText == null) {
        break missingId;
      }

      return new ItemPlanningExportBinding((MaterialCardView) rootView, downloadButton, fileMetaText,
          fileNameText);
    }
    // For a missing fileNameText, the message ends in id/fileNameText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
