/*
 * Wraps a card row inflated from R.layout.item_my_change_request and exposes its seven TextView
 * children as final public fields. An instance comes either from inflate, which inflates the
 * layout and passes the root to bind, or from calling bind on a view the caller already holds.
 * bind resolves every child before the private constructor runs, so a built instance never holds a
 * null field. If a child is absent, bind throws instead.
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

public final class ItemMyChangeRequestBinding implements ViewBinding {
  /**
   * Holds the layout's top view, which bind casts to MaterialCardView; a layout whose root is some
   * other type fails at that cast with ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView commentText;

  @NonNull
  public final TextView createdAtText;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView reviewedAtText;

  @NonNull
  public final TextView reviewerText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView targetText;

  /**
   * Only bind calls this, and only after all seven lookups have returned non-null views.
   */
  private ItemMyChangeRequestBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView commentText, @NonNull TextView createdAtText,
      @NonNull TextView headerText, @NonNull TextView reviewedAtText,
      @NonNull TextView reviewerText, @NonNull TextView summaryText,
      @NonNull TextView targetText) {
    this.rootView = rootView;
    this.commentText = commentText;
    this.createdAtText = createdAtText;
    this.headerText = headerText;
    this.reviewedAtText = reviewedAtText;
    this.reviewerText = reviewerText;
    this.summaryText = summaryText;
    this.targetText = targetText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyChangeRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater builds no layout params for the root, so the root's
    // layout_ attributes from the XML are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyChangeRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that parent only supplies layout params; the return value is
    // then the inflated card itself, never parent, and attaching is done separately below.
    View root = inflater.inflate(R.layout.item_my_change_request, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyChangeRequestBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // A break out of this labelled block skips the return and reaches the error path with id still
    // holding the lookup that failed.
    missingId: {
      id = R.id.commentText;
      TextView commentText = ViewBindings.findChildViewById(rootView, id);
      if (commentText == null) {
        break missingId;
      }

      id = R.id.createdAtText;
      TextView createdAtText = ViewBindings.findChildViewById(rootView, id);
      if (createdAtText == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.reviewedAtText;
      TextView reviewedAtText = ViewBindings.findChildViewById(rootView, id);
      if (reviewedAtText == null) {
        break missingId;
      }

      id = R.id.reviewerText;
      TextView reviewerText = ViewBindings.findChildViewById(rootView, id);
      if (reviewerText == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.targetText;
      TextView targetText = ViewBindings.findChildViewById(rootView, id);
      if (targetText == null) {
        break missingId;
      }

      return new ItemMyChangeRequestBinding((MaterialCardView) rootView, commentText,
          createdAtText, headerText, reviewedAtText, reviewerText, summaryText, targetText);
    }
    // getResourceName gives the package:type/entry form, so a missing commentText yields a message
    // ending in id/commentText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
