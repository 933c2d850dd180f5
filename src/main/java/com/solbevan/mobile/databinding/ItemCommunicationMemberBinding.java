/*
 * Keeps direct references to the switch, the two text views and the button of the
 * item_communication_member layout, so callers need no further id lookups. Both inflate overloads
 * build the view tree and pass its root to bind, which resolves each child by id and constructs
 * the holder. bind also accepts a tree inflated elsewhere from the same layout. A missing child
 * makes bind throw, so every public field of a returned instance is non-null.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.solbevan.mobile.R;

public final class ItemCommunicationMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialSwitch memberCanWriteSwitch;

  @NonNull
  public final TextView memberMetaText;

  @NonNull
  public final TextView memberNameText;

  @NonNull
  public final MaterialButton removeMemberButton;

  private ItemCommunicationMemberBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialSwitch memberCanWriteSwitch, @NonNull TextView memberMetaText,
      @NonNull TextView memberNameText, @NonNull MaterialButton removeMemberButton) {
    this.rootView = rootView;
    this.memberCanWriteSwitch = memberCanWriteSwitch;
    this.memberMetaText = memberMetaText;
    this.memberNameText = memberNameText;
    this.removeMemberButton = removeMemberButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommunicationMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommunicationMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lets the inflater build the root's layout parameters. Adding the root
    // afterwards keeps root pointing at the inflated item rather than at the parent. With
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.item_communication_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommunicationMemberBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Children are checked in this fixed order, and the first absent one ends the search; with
    // memberMetaText and removeMemberButton both missing, the message names memberMetaText.
    missingId: {
      id = R.id.memberCanWriteSwitch;
      MaterialSwitch memberCanWriteSwitch = ViewBindings.findChildViewById(rootView, id);
      if (memberCanWriteSwitch == null) {
        break missingId;
      }

      id = R.id.memberMetaText;
      TextView memberMetaText = ViewBindings.findChildViewById(rootView, id);
      if (memberMetaText == null) {
        break missingId;
      }

      id = R.id.memberNameText;
      TextView memberNameText = ViewBindings.findChildViewById(rootView, id);
      if (memberNameText == null) {
        break missingId;
      }

      id = R.id.removeMemberButton;
      MaterialButton removeMemberButton = ViewBindings.findChildViewById(rootView, id);
      if (removeMemberButton == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException, even when all
      // four children were found.
      return new ItemCommunicationMemberBinding((LinearLayout) rootView, memberCanWriteSwitch,
          memberMetaText, memberNameText, removeMemberButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
