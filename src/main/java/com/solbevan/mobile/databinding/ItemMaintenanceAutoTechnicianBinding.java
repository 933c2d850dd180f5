/*
 * Binds the auto-technician card, a MaterialCardView holding an active switch and two text inputs,
 * and exposes those three views as final fields. inflate creates the view tree and bind resolves
 * each child by id before it calls the private constructor. If any of the three children is
 * missing, bind throws instead of returning, so a binding's fields are never null.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.solbevan.mobile.R;

public final class ItemMaintenanceAutoTechnicianBinding implements ViewBinding {
  /**
   * Root card, reachable only through getRoot.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialSwitch autoTechActiveSwitch;

  @NonNull
  public final TextInputEditText autoTechEmailInput;

  @NonNull
  public final TextInputEditText autoTechNameInput;

  private ItemMaintenanceAutoTechnicianBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialSwitch autoTechActiveSwitch, @NonNull TextInputEditText autoTechEmailInput,
      @NonNull TextInputEditText autoTechNameInput) {
    this.rootView = rootView;
    this.autoTechActiveSwitch = autoTechActiveSwitch;
    this.autoTechEmailInput = autoTechEmailInput;
    this.autoTechNameInput = autoTechNameInput;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMaintenanceAutoTechnicianBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMaintenanceAutoTechnicianBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. Attaching happens in the explicit
    // addView below, and only when asked.
    View root = inflater.inflate(R.layout.item_maintenance_auto_technician, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMaintenanceAutoTechnicianBinding bind(@NonNull View rootView) {
    // Last id tried; after a break it identifies the absent child for the error message.
    int id;
    // The switch is checked first, then the email input, then the name input. Example: a layout
    // missing both inputs reports only autoTechEmailInput, because the block exits at the first
    // gap.
    missingId: {
      id = R.id.autoTechActiveSwitch;
      MaterialSwitch autoTechActiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoTechActiveSwitch == null) {
        break missingId;
      }

      id = R.id.autoTechEmailInput;
      TextInputEditText autoTechEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (autoTechEmailInput == null) {
        break missingId;
      }

      id = R.id.autoTechNameInput;
      TextInputEditText autoTechNameInput = ViewBindings.findChildViewById(rootView, id);
      if (autoTechNameInput == null) {
        break missingId;
      }

      // Assumes the root itself is a MaterialCardView; otherwise this cast throws
      // ClassCastException.
      return new ItemMaintenanceAutoTechnicianBinding((MaterialCardView) rootView,
          autoTechActiveSwitch, autoTechEmailInput, autoTechNameInput);
    }
    // Turns the numeric id into its resource name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
