/*
 * Holds references to the five text views of the item_communication_thread layout, whose root is a
 * MaterialCardView. The inflate overloads inflate that layout and hand the root to bind. bind
 * looks up each text view by id in a fixed order and either returns the complete holder or throws,
 * naming the first id it could not find. All fields are final and set once in the private
 * constructor, so a holder keeps pointing at the tree it was bound to.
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

public final class ItemCommunicationThreadBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView threadMetaText;

  @NonNull
  public final TextView threadNameText;

  @NonNull
  public final TextView threadPreviewText;

  @NonNull
  public final TextView threadTypeText;

  @NonNull
  public final TextView unreadBadgeText;

  private ItemCommunicationThreadBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView threadMetaText, @NonNull TextView threadNameText,
      @NonNull TextView threadPreviewText, @NonNull TextView threadTypeText,
      @NonNull TextView unreadBadgeText) {
    this.rootView = rootView;
    this.threadMetaText = threadMetaText;
    this.threadNameText = threadNameText;
    this.threadPreviewText = threadPreviewText;
    this.threadTypeText = threadTypeText;
    this.unreadBadgeText = unreadBadgeText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommunicationThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommunicationThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false yields the card itself and lets the inflater size
    // it for that parent. attachToParent true needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.item_communication_thread, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommunicationThreadBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Checks run from threadMetaText through unreadBadgeText; if only unreadBadgeText is absent,
    // the four earlier lookups succeed and the message names unreadBadgeText.
    missingId: {
      id = R.id.threadMetaText;
      TextView threadMetaText = ViewBindings.findChildViewById(rootView, id);
      if (threadMetaText == null) {
        break missingId;
      }

      id = R.id.threadNameText;
      TextView threadNameText = ViewBindings.findChildViewById(rootView, id);
      if (threadNameText == null) {
        break missingId;
      }

      id = R.id.threadPreviewText;
      TextView threadPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (threadPreviewText == null) {
        break missingId;
      }

      id = R.id.threadTypeText;
      TextView threadTypeText = ViewBindings.findChildViewById(rootView, id);
      if (threadTypeText == null) {
        break missingId;
      }

      id = R.id.unreadBadgeText;
      TextView unreadBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadgeText == null) {
        break missingId;
      }

      // A root of any type other than MaterialCardView fails this cast with ClassCastException.
      return new ItemCommunicationThreadBinding((MaterialCardView) rootView, threadMetaText,
          threadNameText, threadPreviewText, threadTypeText, unreadBadgeText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
