/*
 * Binds one vehicle-request card. It holds references to its text views and its approve, cancel
 * and reject buttons, so callers can fill in text and attach click handlers without repeated
 * findViewById calls. Inflation and binding of an existing view both go through bind, which
 * resolves every child by id or throws naming the first one it could not find.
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

public final class ItemVehicleRequestBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton approveButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final TextView createdText;

  @NonNull
  public final TextView endText;

  @NonNull
  public final MaterialButton rejectButton;

  @NonNull
  public final TextView requestIdText;

  @NonNull
  public final TextView requesterText;

  @NonNull
  public final TextView startText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView vehicleText;

  /**
   * Private so that instances come only from bind, where every argument has been checked for null.
   */
  private ItemVehicleRequestBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton approveButton, @NonNull MaterialButton cancelButton,
      @NonNull TextView createdText, @NonNull TextView endText,
      @NonNull MaterialButton rejectButton, @NonNull TextView requestIdText,
      @NonNull TextView requesterText, @NonNull TextView startText,
      @NonNull TextView statusText, @NonNull TextView vehicleText) {
    this.rootView = rootView;
    this.approveButton = approveButton;
    this.cancelButton = cancelButton;
    this.createdText = createdText;
    this.endText = endText;
    this.rejectButton = rejectButton;
    this.requestIdText = requestIdText;
    this.requesterText = requesterText;
    this.startText = startText;
    this.statusText = statusText;
    this.vehicleText = vehicleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVehicleRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the card is neither attached nor given parent-derived
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVehicleRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for LayoutParams. Attaching is deferred so that inflate returns the
    // card and bind receives it as the root. A null parent with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.item_vehicle_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVehicleRequestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.approveButton;
      MaterialButton approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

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

      id = R.id.rejectButton;
      MaterialButton rejectButton = ViewBindings.findChildViewById(rootView, id);
      if (rejectButton == null) {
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

      id = R.id.vehicleText;
      TextView vehicleText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleText == null) {
        break missingId;
      }

      // Every child was found. The root must be a MaterialCardView, or the cast throws
      // ClassCastException before any binding exists.
      return new ItemVehicleRequestBinding((MaterialCardView) rootView, approveButton, cancelButton,
          createdText, endText, rejectButton, requestIdText, requesterText, startText, statusText,
          vehicleText);
    }
    // The failure surfaces as a NullPointerException when bind runs, carrying the resource name of
    // the missing id, rather than as a null field used later.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
