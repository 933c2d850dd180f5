/*
 * Binds the card row from R.layout.item_pending_change, exposing ten TextViews and two
 * MaterialButtons as final public fields. inflate builds the view tree and always ends in bind,
 * which looks up all twelve children by id before it constructs the object. The result holds only
 * these view references and keeps no other state, so a caller sets the texts and button listeners
 * on the fields after it obtains the instance. If any child is missing, no instance is created and
 * bind throws, naming the first id that was not found.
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

public final class ItemPendingChangeBinding implements ViewBinding {
  /**
   * This is the card returned by getRoot; bind obtains it by casting whatever root view it
   * receives.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView afterText;

  @NonNull
  public final TextView afterTitleText;

  /**
   * Declared as MaterialButton, so the lookup in bind casts the found view to that type; a plain
   * Button carrying this id fails with ClassCastException there, not with the missing-view error.
   */
  @NonNull
  public final MaterialButton approveButton;

  @NonNull
  public final TextView beforeText;

  @NonNull
  public final TextView beforeTitleText;

  @NonNull
  public final TextView changedHintText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final MaterialButton rejectButton;

  @NonNull
  public final TextView requestTypeText;

  @NonNull
  public final TextView requesterText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView targetText;

  /**
   * Reachable only through bind, which has already checked each of the twelve child arguments for
   * null.
   */
  private ItemPendingChangeBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView afterText, @NonNull TextView afterTitleText,
      @NonNull MaterialButton approveButton, @NonNull TextView beforeText,
      @NonNull TextView beforeTitleText, @NonNull TextView changedHintText,
      @NonNull TextView dateText, @NonNull MaterialButton rejectButton,
      @NonNull TextView requestTypeText, @NonNull TextView requesterText,
      @NonNull TextView summaryText, @NonNull TextView targetText) {
    this.rootView = rootView;
    this.afterText = afterText;
    this.afterTitleText = afterTitleText;
    this.approveButton = approveButton;
    this.beforeText = beforeText;
    this.beforeTitleText = beforeTitleText;
    this.changedHintText = changedHintText;
    this.dateText = dateText;
    this.rejectButton = rejectButton;
    this.requestTypeText = requestTypeText;
    this.requesterText = requesterText;
    this.summaryText = summaryText;
    this.targetText = targetText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPendingChangeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not turned into layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPendingChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; attachment, if asked for, happens on the next
    // lines, so bind always receives the card itself.
    View root = inflater.inflate(R.layout.item_pending_change, parent, false);
    if (attachToParent) {
      // The caller must supply a parent when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPendingChangeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // Each failed lookup breaks out of this block with id set to the view it was seeking, so the
    // code after the block knows which one to report.
    missingId: {
      id = R.id.afterText;
      TextView afterText = ViewBindings.findChildViewById(rootView, id);
      if (afterText == null) {
        break missingId;
      }

      id = R.id.afterTitleText;
      TextView afterTitleText = ViewBindings.findChildViewById(rootView, id);
      if (afterTitleText == null) {
        break missingId;
      }

      id = R.id.approveButton;
      // The found view is cast to MaterialButton on assignment.
      MaterialButton approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.beforeText;
      TextView beforeText = ViewBindings.findChildViewById(rootView, id);
      if (beforeText == null) {
        break missingId;
      }

      id = R.id.beforeTitleText;
      TextView beforeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (beforeTitleText == null) {
        break missingId;
      }

      id = R.id.changedHintText;
      TextView changedHintText = ViewBindings.findChildViewById(rootView, id);
      if (changedHintText == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // This is the second button lookup, and it is cast the same way as approveButton.
      id = R.id.rejectButton;
      MaterialButton rejectButton = ViewBindings.findChildViewById(rootView, id);
      if (rejectButton == null) {
        break missingId;
      }

      id = R.id.requestTypeText;
      TextView requestTypeText = ViewBindings.findChildViewById(rootView, id);
      if (requestTypeText == null) {
        break missingId;
      }

      id = R.id.requesterText;
      TextView requesterText = ViewBindings.findChildViewById(rootView, id);
      if (requesterText == null) {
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

      // The root is cast to MaterialCardView only after every child has been found, so a missing
      // child is reported even when the root type is also wrong.
      return new ItemPendingChangeBinding((MaterialCardView) rootView, afterText, afterTitleText,
          approveButton, beforeText, beforeTitleText, changedHintText, dateText, rejectButton,
          requestTypeText, requesterText, summaryText, targetText);
    }
    // The id left from the failed step is turned into its resource name, for example one ending in
    // id/rejectButton when that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
