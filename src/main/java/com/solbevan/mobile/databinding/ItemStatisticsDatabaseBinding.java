/*
 * Binds the card from R.layout.item_statistics_database and exposes its twenty-one children:
 * thirteen TextViews and eight MaterialButtons, held in final public fields. Each MaterialButton
 * name shares a prefix with a TextView, such as reportsDetailsButton and reportsText. folderText,
 * materialsText, technicianText, mainHoursValueText, nightHoursValueText and piquetHoursValueText
 * have no such button. inflate creates the view tree and delegates to bind, which checks every
 * child in the order written and then calls the private constructor once with all of them. The
 * resulting object holds only these references, and a missing child makes bind throw instead of
 * returning a partial binding.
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

public final class ItemStatisticsDatabaseBinding implements ViewBinding {
  /**
   * bind sets this from a cast of the root view, so the layout's root must be a MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The TextView fields start here; like every field, each is assigned once in the constructor and
   * never reassigned.
   */
  @NonNull
  public final TextView folderText;

  /**
   * The eight MaterialButton fields are filled from lookups whose results are cast to
   * MaterialButton, so a plain Button under any of their ids throws ClassCastException.
   */
  @NonNull
  public final MaterialButton interventionReportsDetailsButton;

  @NonNull
  public final TextView interventionReportsText;

  @NonNull
  public final MaterialButton isolatedReportsDetailsButton;

  @NonNull
  public final TextView isolatedReportsText;

  @NonNull
  public final MaterialButton mainDetailsButton;

  @NonNull
  public final TextView mainHoursValueText;

  @NonNull
  public final MaterialButton maintenanceReportsDetailsButton;

  @NonNull
  public final TextView maintenanceReportsText;

  @NonNull
  public final TextView materialsText;

  @NonNull
  public final MaterialButton nightDetailsButton;

  @NonNull
  public final TextView nightHoursValueText;

  @NonNull
  public final MaterialButton piquetDetailsButton;

  @NonNull
  public final TextView piquetHoursValueText;

  @NonNull
  public final MaterialButton reportsDetailsButton;

  @NonNull
  public final TextView reportsText;

  @NonNull
  public final MaterialButton safetyStudyReportsDetailsButton;

  @NonNull
  public final TextView safetyStudyReportsText;

  @NonNull
  public final TextView technicianText;

  @NonNull
  public final MaterialButton workOrderReportsDetailsButton;

  @NonNull
  public final TextView workOrderReportsText;

  /**
   * The constructor takes the root plus twenty-one children in the same order as the lookups in
   * bind. Adding a view means updating the field, this parameter list, the assignments and the
   * call in bind together.
   */
  private ItemStatisticsDatabaseBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView folderText, @NonNull MaterialButton interventionReportsDetailsButton,
      @NonNull TextView interventionReportsText,
      @NonNull MaterialButton isolatedReportsDetailsButton,
      @NonNull TextView isolatedReportsText, @NonNull MaterialButton mainDetailsButton,
      @NonNull TextView mainHoursValueText,
      @NonNull MaterialButton maintenanceReportsDetailsButton,
      @NonNull TextView maintenanceReportsText, @NonNull TextView materialsText,
      @NonNull MaterialButton nightDetailsButton, @NonNull TextView nightHoursValueText,
      @NonNull MaterialButton piquetDetailsButton, @NonNull TextView piquetHoursValueText,
      @NonNull MaterialButton reportsDetailsButton, @NonNull TextView reportsText,
      @NonNull MaterialButton safetyStudyReportsDetailsButton,
      @NonNull TextView safetyStudyReportsText, @NonNull TextView technicianText,
      @NonNull MaterialButton workOrderReportsDetailsButton,
      @NonNull TextView workOrderReportsText) {
    // Each assignment only stores a reference that bind has already checked for null.
    this.rootView = rootView;
    this.folderText = folderText;
    this.interventionReportsDetailsButton = interventionReportsDetailsButton;
    this.interventionReportsText = interventionReportsText;
    this.isolatedReportsDetailsButton = isolatedReportsDetailsButton;
    this.isolatedReportsText = isolatedReportsText;
    this.mainDetailsButton = mainDetailsButton;
    this.mainHoursValueText = mainHoursValueText;
    this.maintenanceReportsDetailsButton = maintenanceReportsDetailsButton;
    this.maintenanceReportsText = maintenanceReportsText;
    this.materialsText = materialsText;
    this.nightDetailsButton = nightDetailsButton;
    this.nightHoursValueText = nightHoursValueText;
    this.piquetDetailsButton = piquetDetailsButton;
    this.piquetHoursValueText = piquetHoursValueText;
    this.reportsDetailsButton = reportsDetailsButton;
    this.reportsText = reportsText;
    this.safetyStudyReportsDetailsButton = safetyStudyReportsDetailsButton;
    this.safetyStudyReportsText = safetyStudyReportsText;
    this.technicianText = technicianText;
    this.workOrderReportsDetailsButton = workOrderReportsDetailsButton;
    this.workOrderReportsText = workOrderReportsText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatisticsDatabaseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the card's layout_ attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatisticsDatabaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false makes inflate return the card itself, which bind
    // expects as its root.
    View root = inflater.inflate(R.layout.item_statistics_database, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatisticsDatabaseBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // Any failed lookup breaks out here with id naming that child, so the first absent view in
    // this order is the one reported. For example, if both materialsText and technicianText are
    // missing, only materialsText appears in the message.
    missingId: {
      id = R.id.folderText;
      TextView folderText = ViewBindings.findChildViewById(rootView, id);
      if (folderText == null) {
        break missingId;
      }

      id = R.id.interventionReportsDetailsButton;
      // This is the first MaterialButton lookup; the implicit cast happens on this assignment,
      // before the null check.
      MaterialButton interventionReportsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (interventionReportsDetailsButton == null) {
        break missingId;
      }

      id = R.id.interventionReportsText;
      TextView interventionReportsText = ViewBindings.findChildViewById(rootView, id);
      if (interventionReportsText == null) {
        break missingId;
      }

      id = R.id.isolatedReportsDetailsButton;
      MaterialButton isolatedReportsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (isolatedReportsDetailsButton == null) {
        break missingId;
      }

      id = R.id.isolatedReportsText;
      TextView isolatedReportsText = ViewBindings.findChildViewById(rootView, id);
      if (isolatedReportsText == null) {
        break missingId;
      }

      id = R.id.mainDetailsButton;
      MaterialButton mainDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (mainDetailsButton == null) {
        break missingId;
      }

      id = R.id.mainHoursValueText;
      TextView mainHoursValueText = ViewBindings.findChildViewById(rootView, id);
      if (mainHoursValueText == null) {
        break missingId;
      }

      id = R.id.maintenanceReportsDetailsButton;
      MaterialButton maintenanceReportsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceReportsDetailsButton == null) {
        break missingId;
      }

      id = R.id.maintenanceReportsText;
      TextView maintenanceReportsText = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceReportsText == null) {
        break missingId;
      }

      // materialsText has no paired button, so the next lookup starts a new group.
      id = R.id.materialsText;
      TextView materialsText = ViewBindings.findChildViewById(rootView, id);
      if (materialsText == null) {
        break missingId;
      }

      id = R.id.nightDetailsButton;
      MaterialButton nightDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (nightDetailsButton == null) {
        break missingId;
      }

      id = R.id.nightHoursValueText;
      TextView nightHoursValueText = ViewBindings.findChildViewById(rootView, id);
      if (nightHoursValueText == null) {
        break missingId;
      }

      // The view found under this id is assigned to a MaterialButton variable, so a view of
      // another type throws ClassCastException here.
      id = R.id.piquetDetailsButton;
      MaterialButton piquetDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (piquetDetailsButton == null) {
        break missingId;
      }

      id = R.id.piquetHoursValueText;
      TextView piquetHoursValueText = ViewBindings.findChildViewById(rootView, id);
      if (piquetHoursValueText == null) {
        break missingId;
      }

      id = R.id.reportsDetailsButton;
      MaterialButton reportsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (reportsDetailsButton == null) {
        break missingId;
      }

      id = R.id.reportsText;
      TextView reportsText = ViewBindings.findChildViewById(rootView, id);
      if (reportsText == null) {
        break missingId;
      }

      id = R.id.safetyStudyReportsDetailsButton;
      MaterialButton safetyStudyReportsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (safetyStudyReportsDetailsButton == null) {
        break missingId;
      }

      id = R.id.safetyStudyReportsText;
      TextView safetyStudyReportsText = ViewBindings.findChildViewById(rootView, id);
      if (safetyStudyReportsText == null) {
        break missingId;
      }

      // technicianText, like folderText and materialsText, has no matching button lookup.
      id = R.id.technicianText;
      TextView technicianText = ViewBindings.findChildViewById(rootView, id);
      if (technicianText == null) {
        break missingId;
      }

      id = R.id.workOrderReportsDetailsButton;
      MaterialButton workOrderReportsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (workOrderReportsDetailsButton == null) {
        break missingId;
      }

      // This is the last of the twenty-one lookups; passing its null check means that every child
      // was found.
      id = R.id.workOrderReportsText;
      TextView workOrderReportsText = ViewBindings.findChildViewById(rootView, id);
      if (workOrderReportsText == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a missing view is reported ahead of
      // a wrong root type.
      return new ItemStatisticsDatabaseBinding((MaterialCardView) rootView, folderText,
          interventionReportsDetailsButton, interventionReportsText, isolatedReportsDetailsButton,
          isolatedReportsText, mainDetailsButton, mainHoursValueText,
          maintenanceReportsDetailsButton, maintenanceReportsText, materialsText,
          nightDetailsButton, nightHoursValueText, piquetDetailsButton, piquetHoursValueText,
          reportsDetailsButton, reportsText, safetyStudyReportsDetailsButton,
          safetyStudyReportsText, technicianText, workOrderReportsDetailsButton,
          workOrderReportsText);
    }
    // getResourceName returns the package:type/entry form, for example a name ending in
    // id/workOrderReportsText when the final lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
