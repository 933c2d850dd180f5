/*
 * Binds one leave-request card: it inflates or accepts the card view, resolves the cancel button
 * and six text views by id, and keeps them as final fields next to the root. Creation always goes
 * inflate, then bind, then the private constructor. bind checks each lookup before it builds the
 * object, so a returned binding never holds a null view. The class keeps no other state and does
 * not set any text.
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

public final class ItemLeaveRequestBinding implements ViewBinding {
  /**
   * Private root. getRoot returns it typed as MaterialCardView, so callers need no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final TextView createdText;

  @NonNull
  public final TextView endText;

  @NonNull
  public final TextView requestIdText;

  @NonNull
  public final TextView requesterText;

  @NonNull
  public final TextView startText;

  @NonNull
  public final TextView statusText;

  /**
   * All seven child parameters arrive already checked by bind, which is the only caller.
   */
  private ItemLeaveRequestBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton cancelButton, @NonNull TextView createdText,
      @NonNull TextView endText, @NonNull TextView requestIdText, @NonNull TextView requesterText,
      @NonNull TextView startText, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.createdText = createdText;
    this.endText = endText;
    this.requestIdText = requestIdText;
    this.requesterText = requesterText;
    this.startText = startText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeaveRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeaveRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. The root is added by hand below, so with
    // false the caller, for example a list adapter, still decides when it enters the hierarchy.
    View root = inflater.inflate(R.layout.item_leave_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeaveRequestBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the error path can report the exact id that failed.
    int id;
    // Seven checks run in this order. Example: if only statusText is absent, the first six
    // succeed, the seventh breaks out, and id still equals R.id.statusText when the exception is
    // built.
    missingId: {
      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.createdText;
      TextView createdText = ViewBindings.findChildViewById(rootView, id);
      if (createdText == null) {
        break missingId;
      }

      id = R.id.endText;
      TextView endText = ViewBindings.findChildViewById(rootView, id);
      if (endText == null) {
        break missingId;
      }

      id = R.id.requestIdText;
      TextView requestIdText = ViewBindings.findChildViewById(rootView, id);
      if (requestIdText == null) {
        break missingId;
      }

      id = R.id.requesterText;
      TextView requesterText = ViewBindings.findChildViewById(rootView, id);
      if (requesterText == null) {
        break missingId;
      }

      id = R.id.startText;
      TextView startText = ViewBindings.findChildViewById(rootView, id);
      if (startText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The cast fails with
      // ClassCastException if the layout's root is not a MaterialCardView.
      return new ItemLeaveRequestBinding((MaterialCardView) rootView, cancelButton, createdText,
          endText, requestIdText, requesterText, startText, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as NullPointerException with the resource name, not as null fields
    // later on.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
