/*
 * Binds one editable technician row, a LinearLayout holding name and email inputs, an enabled
 * switch and a remove button, and exposes them as final fields. Unlike the card bindings, its root
 * type is LinearLayout, so getRoot and the cast in bind use that type. inflate always passes the
 * new tree to bind, which resolves the four children by id and throws at the first missing one.
 * Only then does the private constructor run, so no field of an instance is null.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.solbevan.mobile.R;

public final class ItemMaintenanceTechnicianEditBinding implements ViewBinding {
  /**
   * Root row, a LinearLayout rather than a card.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The row's own remove control; this binding only exposes it and attaches no listener.
   */
  @NonNull
  public final MaterialButton removeTechButton;

  @NonNull
  public final TextInputEditText techEmailInput;

  @NonNull
  public final MaterialSwitch techEnabledSwitch;

  @NonNull
  public final TextInputEditText techNameInput;

  /**
   * Only bind calls this, after checking each argument for null.
   */
  private ItemMaintenanceTechnicianEditBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton removeTechButton, @NonNull TextInputEditText techEmailInput,
      @NonNull MaterialSwitch techEnabledSwitch, @NonNull TextInputEditText techNameInput) {
    this.rootView = rootView;
    this.removeTechButton = removeTechButton;
    this.techEmailInput = techEmailInput;
    this.techEnabledSwitch = techEnabledSwitch;
    this.techNameInput = techNameInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Return type narrowed to LinearLayout, so callers can use it without a cast.
    return rootView;
  }

  @NonNull
  public static ItemMaintenanceTechnicianEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMaintenanceTechnicianEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied through addView below rather than by the inflater, so the root
    // stays unattached when it is false.
    View root = inflater.inflate(R.layout.item_maintenance_technician_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMaintenanceTechnicianEditBinding bind(@NonNull View rootView) {
    // Remembers the id being resolved so a failure names it.
    int id;
    // Order is remove button, email, switch, name. Example: a row without techEmailInput finds the
    // button, breaks on the second lookup, and reports techEmailInput.
    missingId: {
      id = R.id.removeTechButton;
      MaterialButton removeTechButton = ViewBindings.findChildViewById(rootView, id);
      if (removeTechButton == null) {
        break missingId;
      }

      id = R.id.techEmailInput;
      TextInputEditText techEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (techEmailInput == null) {
        break missingId;
      }

      id = R.id.techEnabledSwitch;
      MaterialSwitch techEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (techEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.techNameInput;
      TextInputEditText techNameInput = ViewBindings.findChildViewById(rootView, id);
      if (techNameInput == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; a different root type throws ClassCastException
      // here.
      return new ItemMaintenanceTechnicianEditBinding((LinearLayout) rootView, removeTechButton,
          techEmailInput, techEnabledSwitch, techNameInput);
    }
    // Converts the failing id to its resource name and throws, so callers never receive a partly
    // bound row.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
