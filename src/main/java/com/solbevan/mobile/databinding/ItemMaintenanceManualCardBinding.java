/*
 * Binds the manual-technician card and exposes its sixteen child views, which are switches, text
 * inputs with their wrapping layouts, the row containers and a remove button, as final fields
 * beside the root card. Callers inflate, and inflate hands the root to bind. bind resolves the
 * children one by one in a fixed order, stops at the first missing id and throws with that id's
 * name. Only when all sixteen are found does it build the object through the private constructor,
 * so the fields are never null.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solbevan.mobile.R;

public final class ItemMaintenanceManualCardBinding implements ViewBinding {
  /**
   * Root card, returned by getRoot with its concrete type.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Each of the four switches has a matching LinearLayout row field below, so callers can act on
   * the whole row as well as the switch.
   */
  @NonNull
  public final MaterialSwitch activeSwitch;

  /**
   * Bound together with emailAddressLayout: the inner edit text holds the value and the
   * TextInputLayout wrapper holds wrapper-level state such as hint or error.
   */
  @NonNull
  public final TextInputEditText emailAddressInput;

  @NonNull
  public final TextInputLayout emailAddressLayout;

  @NonNull
  public final MaterialSwitch emailSwitch;

  @NonNull
  public final MaterialSwitch excelSwitch;

  /**
   * A MaterialAutoCompleteTextView, so it can offer a dropdown of choices while still accepting
   * typed text.
   */
  @NonNull
  public final MaterialAutoCompleteTextView manualTechnicianInput;

  /**
   * A plain TextView, separate from manualTechnicianInput, for showing a name rather than editing
   * one.
   */
  @NonNull
  public final TextView manualTechnicianName;

  @NonNull
  public final MaterialSwitch pdfSwitch;

  @NonNull
  public final MaterialButton removeButton;

  @NonNull
  public final LinearLayout rowActive;

  @NonNull
  public final LinearLayout rowEmail;

  @NonNull
  public final LinearLayout rowExcel;

  @NonNull
  public final LinearLayout rowPdf;

  /**
   * Like manualTechnicianInput, a dropdown-capable field whose wrapper is bound as sortLayout.
   */
  @NonNull
  public final MaterialAutoCompleteTextView sortInput;

  @NonNull
  public final TextInputLayout sortLayout;

  @NonNull
  public final TextInputLayout technicianLayout;

  /**
   * Several parameters share a type (four MaterialSwitch, four LinearLayout, three
   * TextInputLayout, two MaterialAutoCompleteTextView), so a swapped argument would still compile.
   * The call in bind must keep this exact order.
   */
  private ItemMaintenanceManualCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialSwitch activeSwitch, @NonNull TextInputEditText emailAddressInput,
      @NonNull TextInputLayout emailAddressLayout, @NonNull MaterialSwitch emailSwitch,
      @NonNull MaterialSwitch excelSwitch,
      @NonNull MaterialAutoCompleteTextView manualTechnicianInput,
      @NonNull TextView manualTechnicianName, @NonNull MaterialSwitch pdfSwitch,
      @NonNull MaterialButton removeButton, @NonNull LinearLayout rowActive,
      @NonNull LinearLayout rowEmail, @NonNull LinearLayout rowExcel, @NonNull LinearLayout rowPdf,
      @NonNull MaterialAutoCompleteTextView sortInput, @NonNull TextInputLayout sortLayout,
      @NonNull TextInputLayout technicianLayout) {
    this.rootView = rootView;
    this.activeSwitch = activeSwitch;
    this.emailAddressInput = emailAddressInput;
    this.emailAddressLayout = emailAddressLayout;
    this.emailSwitch = emailSwitch;
    this.excelSwitch = excelSwitch;
    this.manualTechnicianInput = manualTechnicianInput;
    this.manualTechnicianName = manualTechnicianName;
    this.pdfSwitch = pdfSwitch;
    this.removeButton = removeButton;
    this.rowActive = rowActive;
    this.rowEmail = rowEmail;
    this.rowExcel = rowExcel;
    this.rowPdf = rowPdf;
    this.sortInput = sortInput;
    this.sortLayout = sortLayout;
    this.technicianLayout = technicianLayout;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMaintenanceManualCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root is inflated without layout params from a container
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMaintenanceManualCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent for layout params but never attached here. The addView below
    // attaches only on request.
    View root = inflater.inflate(R.layout.item_maintenance_manual_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMaintenanceManualCardBinding bind(@NonNull View rootView) {
    // Records the id under test, so that after the block exits it names the view that failed.
    int id;
    // Sixteen lookups run in declaration order. Example: if only technicianLayout is missing, the
    // first fifteen succeed, the last check breaks, and the error names technicianLayout. If
    // rowEmail and sortInput are both missing, only rowEmail is reported.
    missingId: {
      id = R.id.activeSwitch;
      MaterialSwitch activeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (activeSwitch == null) {
        break missingId;
      }

      id = R.id.emailAddressInput;
      TextInputEditText emailAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (emailAddressInput == null) {
        break missingId;
      }

      id = R.id.emailAddressLayout;
      TextInputLayout emailAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailAddressLayout == null) {
        break missingId;
      }

      id = R.id.emailSwitch;
      MaterialSwitch emailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (emailSwitch == null) {
        break missingId;
      }

      id = R.id.excelSwitch;
      MaterialSwitch excelSwitch = ViewBindings.findChildViewById(rootView, id);
      if (excelSwitch == null) {
        break missingId;
      }

      id = R.id.manualTechnicianInput;
      MaterialAutoCompleteTextView manualTechnicianInput = ViewBindings.findChildViewById(rootView, id);
      if (manualTechnicianInput == null) {
        break missingId;
      }

      id = R.id.manualTechnicianName;
      TextView manualTechnicianName = ViewBindings.findChildViewById(rootView, id);
      if (manualTechnicianName == null) {
        break missingId;
      }

      id = R.id.pdfSwitch;
      MaterialSwitch pdfSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pdfSwitch == null) {
        break missingId;
      }

      id = R.id.removeButton;
      MaterialButton removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.rowActive;
      LinearLayout rowActive = ViewBindings.findChildViewById(rootView, id);
      if (rowActive == null) {
        break missingId;
      }

      id = R.id.rowEmail;
      LinearLayout rowEmail = ViewBindings.findChildViewById(rootView, id);
      if (rowEmail == null) {
        break missingId;
      }

      id = R.id.rowExcel;
      LinearLayout rowExcel = ViewBindings.findChildViewById(rootView, id);
      if (rowExcel == null) {
        break missingId;
      }

      id = R.id.rowPdf;
      LinearLayout rowPdf = ViewBindings.findChildViewById(rootView, id);
      if (rowPdf == null) {
        break missingId;
      }

      id = R.id.sortInput;
      MaterialAutoCompleteTextView sortInput = ViewBindings.findChildViewById(rootView, id);
      if (sortInput == null) {
        break missingId;
      }

      id = R.id.sortLayout;
      TextInputLayout sortLayout = ViewBindings.findChildViewById(rootView, id);
      if (sortLayout == null) {
        break missingId;
      }

      id = R.id.technicianLayout;
      TextInputLayout technicianLayout = ViewBindings.findChildViewById(rootView, id);
      if (technicianLayout == null) {
        break missingId;
      }

      // Runs only after all sixteen checks pass. The root must itself be a MaterialCardView or
      // this cast throws ClassCastException.
      return new ItemMaintenanceManualCardBinding((MaterialCardView) rootView, activeSwitch,
          emailAddressInput, emailAddressLayout, emailSwitch, excelSwitch, manualTechnicianInput,
          manualTechnicianName, pdfSwitch, removeButton, rowActive, rowEmail, rowExcel, rowPdf,
          sortInput, sortLayout, technicianLayout);
    }
    // Resolves the failing id to its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
