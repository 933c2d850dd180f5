/*
 * Gives typed access to the eight views of the item_communication_message layout, including the
 * root itself under a second name. Inflation goes through inflate, which produces the tree and
 * delegates to bind. bind walks the seven child ids in a fixed order and constructs the holder
 * only if every one resolves. Unlike the other fields, messageRowRoot is not looked up: it is the
 * root view cast to LinearLayout, so it is the same object getRoot returns.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ItemCommunicationMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageBodyText;

  @NonNull
  public final MaterialCardView messageBubbleCard;

  @NonNull
  public final FrameLayout messageBubbleFrame;

  @NonNull
  public final LinearLayout messageBubbleRow;

  @NonNull
  public final ImageButton messageMenuButton;

  /**
   * Holds the same object as rootView, so any property set through this field applies to the view
   * returned by getRoot.
   */
  @NonNull
  public final LinearLayout messageRowRoot;

  @NonNull
  public final TextView messageSenderText;

  @NonNull
  public final TextView messageStatusText;

  private ItemCommunicationMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageBodyText, @NonNull MaterialCardView messageBubbleCard,
      @NonNull FrameLayout messageBubbleFrame, @NonNull LinearLayout messageBubbleRow,
      @NonNull ImageButton messageMenuButton, @NonNull LinearLayout messageRowRoot,
      @NonNull TextView messageSenderText, @NonNull TextView messageStatusText) {
    this.rootView = rootView;
    this.messageBodyText = messageBodyText;
    this.messageBubbleCard = messageBubbleCard;
    this.messageBubbleFrame = messageBubbleFrame;
    this.messageBubbleRow = messageBubbleRow;
    this.messageMenuButton = messageMenuButton;
    this.messageRowRoot = messageRowRoot;
    this.messageSenderText = messageSenderText;
    this.messageStatusText = messageStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommunicationMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater does not apply the root's XML layout parameters; the
    // three-argument form with a container avoids that.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommunicationMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the item root itself, which bind needs. The
    // explicit addView then attaches it and requires parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_communication_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommunicationMessageBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // The first id that fails ends the block. For a tree lacking both messageMenuButton and
    // messageStatusText, id still holds messageMenuButton's value when control reaches the throw.
    missingId: {
      id = R.id.messageBodyText;
      TextView messageBodyText = ViewBindings.findChildViewById(rootView, id);
      if (messageBodyText == null) {
        break missingId;
      }

      id = R.id.messageBubbleCard;
      MaterialCardView messageBubbleCard = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleCard == null) {
        break missingId;
      }

      id = R.id.messageBubbleFrame;
      FrameLayout messageBubbleFrame = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleFrame == null) {
        break missingId;
      }

      id = R.id.messageBubbleRow;
      LinearLayout messageBubbleRow = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleRow == null) {
        break missingId;
      }

      id = R.id.messageMenuButton;
      ImageButton messageMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (messageMenuButton == null) {
        break missingId;
      }

      // The root is taken for this field with a cast instead of a lookup. A root that is not a
      // LinearLayout throws ClassCastException here, before the remaining two lookups run.
      LinearLayout messageRowRoot = (LinearLayout) rootView;

      id = R.id.messageSenderText;
      TextView messageSenderText = ViewBindings.findChildViewById(rootView, id);
      if (messageSenderText == null) {
        break missingId;
      }

      id = R.id.messageStatusText;
      TextView messageStatusText = ViewBindings.findChildViewById(rootView, id);
      if (messageStatusText == null) {
        break missingId;
      }

      return new ItemCommunicationMessageBinding((LinearLayout) rootView, messageBodyText,
          messageBubbleCard, messageBubbleFrame, messageBubbleRow, messageMenuButton,
          messageRowRoot, messageSenderText, messageStatusText);
    }
    // getResourceName yields "package:type/entry", e.g. "com.solbevan.mobile:id/messageSenderText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
