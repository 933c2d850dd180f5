/*
 * Gives typed access to the item_idea_box layout: a MaterialCardView root with five text views,
 * two buttons and a LinearLayout named actionsRow. Both inflate overloads produce the tree and
 * delegate to bind. bind looks up each of the eight children by id in a fixed order and constructs
 * the holder only when all of them resolve. A layout lacking any of these ids cannot be bound:
 * bind throws instead of returning a holder with a null field.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ItemIdeaBoxBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view object bind received, cast to MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton acceptButton;

  @NonNull
  public final LinearLayout actionsRow;

  @NonNull
  public final TextView authorText;

  @NonNull
  public final TextView createdAtText;

  @NonNull
  public final MaterialButton implementButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView titleText;

  private ItemIdeaBoxBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton acceptButton, @NonNull LinearLayout actionsRow,
      @NonNull TextView authorText, @NonNull TextView createdAtText,
      @NonNull MaterialButton implementButton, @NonNull TextView messageText,
      @NonNull TextView statusText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.actionsRow = actionsRow;
    this.authorText = authorText;
    this.createdAtText = createdAtText;
    this.implementButton = implementButton;
    this.messageText = messageText;
    this.statusText = statusText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIdeaBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the card's XML layout parameters go
    // unused.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIdeaBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. Attaching is done with addView
    // so that root stays the card rather than the parent the inflater would otherwise return.
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_idea_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIdeaBoxBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Lookups follow field order, acceptButton first and titleText last; a tree missing only
    // createdAtText passes the first three checks and reports createdAtText.
    missingId: {
      id = R.id.acceptButton;
      MaterialButton acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.actionsRow;
      LinearLayout actionsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionsRow == null) {
        break missingId;
      }

      id = R.id.authorText;
      TextView authorText = ViewBindings.findChildViewById(rootView, id);
      if (authorText == null) {
        break missingId;
      }

      id = R.id.createdAtText;
      TextView createdAtText = ViewBindings.findChildViewById(rootView, id);
      if (createdAtText == null) {
        break missingId;
      }

      id = R.id.implementButton;
      MaterialButton implementButton = ViewBindings.findChildViewById(rootView, id);
      if (implementButton == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView fails this cast with ClassCastException after all
      // eight lookups have succeeded.
      return new ItemIdeaBoxBinding((MaterialCardView) rootView, acceptButton, actionsRow,
          authorText, createdAtText, implementButton, messageText, statusText, titleText);
    }
    // The message carries the full resource name, e.g. "com.solbevan.mobile:id/titleText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
