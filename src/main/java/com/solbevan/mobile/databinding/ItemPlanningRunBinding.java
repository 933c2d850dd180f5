/*
 * Binds the card row from R.layout.item_planning_run and exposes its three TextViews as final
 * public fields. inflate builds the view tree and passes its root to bind. bind resolves each
 * child by id and then constructs the holder, or throws with the resource name of the first child
 * it could not find.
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

public final class ItemPlanningRunBinding implements ViewBinding {
  /**
   * bind fills this from a cast of the root view it receives, so the layout's root must be a
   * MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView runMessageText;

  @NonNull
  public final TextView runMetaText;

  @NonNull
  public final TextView runStatusText;

  /**
   * The constructor is private, so every instance passes through bind's null checks.
   */
  private ItemPlanningRunBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView runMessageText, @NonNull TextView runMetaText,
      @NonNull TextView runStatusText) {
    this.rootView = rootView;
    this.runMessageText = runMessageText;
    this.runMetaText = runMetaText;
    this.runStatusText = runStatusText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanningRunBinding inflate(@NonNull LayoutInflater inflater) {
    // Because no parent is given, the layout_ attributes on the card are not used.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanningRunBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the card, not parent, is the view handed to bind.
    View root = inflater.inflate(R.layout.item_planning_run, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent set to true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanningRunBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // A break from this block carries the failing id to the message code after it.
    missingId: {
      id = R.id.runMessageText;
      TextView runMessageText = ViewBindings.findChildViewById(rootView, id);
      if (runMessageText == null) {
        break missingId;
      }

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

      // This point is reached only when all three lookups are non-null.
      return new ItemPlanningRunBinding((MaterialCardView) rootView, runMessageText, runMetaText,
          runStatusText);
    }
    // With runStatusText absent, the message ends in id/runStatusText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
