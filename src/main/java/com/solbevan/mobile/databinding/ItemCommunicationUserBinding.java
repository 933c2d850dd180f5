/*
 * Binds the item_communication_user layout: a LinearLayout root holding a button and two text
 * views. inflate creates the tree and passes it to bind. bind resolves the three children by id
 * and returns a holder whose fields are all non-null, or throws on the first missing id.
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
import com.solbevan.mobile.R;

public final class ItemCommunicationUserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton openChatButton;

  @NonNull
  public final TextView userMetaText;

  @NonNull
  public final TextView userNameText;

  private ItemCommunicationUserBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton openChatButton, @NonNull TextView userMetaText,
      @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.openChatButton = openChatButton;
    this.userMetaText = userMetaText;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommunicationUserBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout parameters are not applied; callers placing the row
    // in a container should use the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommunicationUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_communication_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommunicationUserBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // The order of checks decides which id is reported: openChatButton, then userMetaText, then
    // userNameText. A tree missing all three reports openChatButton.
    missingId: {
      id = R.id.openChatButton;
      MaterialButton openChatButton = ViewBindings.findChildViewById(rootView, id);
      if (openChatButton == null) {
        break missingId;
      }

      id = R.id.userMetaText;
      TextView userMetaText = ViewBindings.findChildViewById(rootView, id);
      if (userMetaText == null) {
        break missingId;
      }

      id = R.id.userNameText;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemCommunicationUserBinding((LinearLayout) rootView, openChatButton, userMetaText,
          userNameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
