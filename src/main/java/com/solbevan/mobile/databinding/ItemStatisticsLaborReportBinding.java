/*
 * Gives typed access to the views of one inflated list-item card: text views for the report's
 * fields, plus an hours-adjustment row with an input, minus, plus and apply buttons. Both inflate
 * overloads end in bind, which is also the entry point for a view that is already inflated. bind
 * looks up every child by id and throws if any is absent. Every field is set once in the private
 * constructor, so a returned binding always holds all of its views and never changes them.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ItemStatisticsLaborReportBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton adjustHoursApplyButton;

  @NonNull
  public final LinearLayout adjustHoursControlsRow;

  @NonNull
  public final EditText adjustHoursInput;

  @NonNull
  public final MaterialButton adjustHoursMinusButton;

  @NonNull
  public final MaterialButton adjustHoursPlusButton;

  @NonNull
  public final LinearLayout adjustHoursRow;

  @NonNull
  public final TextView clientDeviceText;

  @NonNull
  public final TextView hoursText;

  @NonNull
  public final TextView reportDateText;

  @NonNull
  public final TextView reportNumberText;

  @NonNull
  public final TextView sectorText;

  private ItemStatisticsLaborReportBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton adjustHoursApplyButton,
      @NonNull LinearLayout adjustHoursControlsRow, @NonNull EditText adjustHoursInput,
      @NonNull MaterialButton adjustHoursMinusButton,
      @NonNull MaterialButton adjustHoursPlusButton, @NonNull LinearLayout adjustHoursRow,
      @NonNull TextView clientDeviceText, @NonNull TextView hoursText,
      @NonNull TextView reportDateText, @NonNull TextView reportNumberText,
      @NonNull TextView sectorText) {
    this.rootView = rootView;
    this.adjustHoursApplyButton = adjustHoursApplyButton;
    this.adjustHoursControlsRow = adjustHoursControlsRow;
    this.adjustHoursInput = adjustHoursInput;
    this.adjustHoursMinusButton = adjustHoursMinusButton;
    this.adjustHoursPlusButton = adjustHoursPlusButton;
    this.adjustHoursRow = adjustHoursRow;
    this.clientDeviceText = clientDeviceText;
    this.hoursText = hoursText;
    this.reportDateText = reportDateText;
    this.reportNumberText = reportNumberText;
    this.sectorText = sectorText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStatisticsLaborReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStatisticsLaborReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater create LayoutParams from the
    // parent, while still returning the card itself rather than the parent. The attach is then
    // done by hand. If attachToParent is true, the parent must not be null.
    View root = inflater.inflate(R.layout.item_statistics_labor_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStatisticsLaborReportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.adjustHoursApplyButton;
      MaterialButton adjustHoursApplyButton = ViewBindings.findChildViewById(rootView, id);
      if (adjustHoursApplyButton == null) {
        break missingId;
      }

      id = R.id.adjustHoursControlsRow;
      LinearLayout adjustHoursControlsRow = ViewBindings.findChildViewById(rootView, id);
      if (adjustHoursControlsRow == null) {
        break missingId;
      }

      id = R.id.adjustHoursInput;
      EditText adjustHoursInput = ViewBindings.findChildViewById(rootView, id);
      if (adjustHoursInput == null) {
        break missingId;
      }

      id = R.id.adjustHoursMinusButton;
      MaterialButton adjustHoursMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (adjustHoursMinusButton == null) {
        break missingId;
      }

      id = R.id.adjustHoursPlusButton;
      MaterialButton adjustHoursPlusButton = ViewBindings.findChildViewById(rootView, id);
      if (adjustHoursPlusButton == null) {
        break missingId;
      }

      id = R.id.adjustHoursRow;
      LinearLayout adjustHoursRow = ViewBindings.findChildViewById(rootView, id);
      if (adjustHoursRow == null) {
        break missingId;
      }

      id = R.id.clientDeviceText;
      TextView clientDeviceText = ViewBindings.findChildViewById(rootView, id);
      if (clientDeviceText == null) {
        break missingId;
      }

      id = R.id.hoursText;
      TextView hoursText = ViewBindings.findChildViewById(rootView, id);
      if (hoursText == null) {
        break missingId;
      }

      id = R.id.reportDateText;
      TextView reportDateText = ViewBindings.findChildViewById(rootView, id);
      if (reportDateText == null) {
        break missingId;
      }

      id = R.id.reportNumberText;
      TextView reportNumberText = ViewBindings.findChildViewById(rootView, id);
      if (reportNumberText == null) {
        break missingId;
      }

      id = R.id.sectorText;
      TextView sectorText = ViewBindings.findChildViewById(rootView, id);
      if (sectorText == null) {
        break missingId;
      }

      // All eleven lookups succeeded here. The cast throws ClassCastException if the root view is
      // not a MaterialCardView.
      return new ItemStatisticsLaborReportBinding((MaterialCardView) rootView,
          adjustHoursApplyButton, adjustHoursControlsRow, adjustHoursInput,
          adjustHoursMinusButton, adjustHoursPlusButton, adjustHoursRow, clientDeviceText,
          hoursText, reportDateText, reportNumberText, sectorText);
    }
    // Reached only through a break, so id still holds the id that failed. getResourceName turns
    // that number into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
