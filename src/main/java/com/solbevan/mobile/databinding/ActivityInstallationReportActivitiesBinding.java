/*
 * Gives typed, ready-made references to the seventeen views of a report screen layout, so callers
 * read fields instead of looking views up by id. Both inflate overloads inflate the layout, attach
 * it to a parent only if asked, and pass the root to bind. bind looks up each required child in a
 * fixed order and either builds the binding through the private constructor or throws on the first
 * view it cannot find. Every view field is final and set only by that constructor, so a binding
 * only exists once all seventeen views were found under a root that is a CoordinatorLayout.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solbevan.mobile.R;

/**
 * Holds no state beyond the view references taken at bind time; it never re-queries the tree, so
 * views added or replaced later are not reflected in these fields.
 */
public final class ActivityInstallationReportActivitiesBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, which returns it with its CoordinatorLayout type
   * rather than plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView filterCounterText;

  @NonNull
  public final Spinner filterModeSpinner;

  @NonNull
  public final Spinner filterValueSpinner;

  @NonNull
  public final LinearProgressIndicator loadingIndicator;

  @NonNull
  public final MaterialButton nextYearButton;

  @NonNull
  public final MaterialButton prevYearButton;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final RecyclerView reportRecycler;

  @NonNull
  public final TextView screenTitleText;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView selectedInstallationText;

  @NonNull
  public final Spinner sortSpinner;

  @NonNull
  public final TextView tableHeaderText;

  @NonNull
  public final MaterialButton technicalDataButton;

  @NonNull
  public final LinearLayout yearRow;

  @NonNull
  public final TextView yearText;

  private ActivityInstallationReportActivitiesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView emptyText, @NonNull TextView filterCounterText,
      @NonNull Spinner filterModeSpinner, @NonNull Spinner filterValueSpinner,
      @NonNull LinearProgressIndicator loadingIndicator, @NonNull MaterialButton nextYearButton,
      @NonNull MaterialButton prevYearButton, @NonNull MaterialButton refreshButton,
      @NonNull RecyclerView reportRecycler, @NonNull TextView screenTitleText,
      @NonNull EditText searchInput, @NonNull TextView selectedInstallationText,
      @NonNull Spinner sortSpinner, @NonNull TextView tableHeaderText,
      @NonNull MaterialButton technicalDataButton, @NonNull LinearLayout yearRow,
      @NonNull TextView yearText) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.filterCounterText = filterCounterText;
    this.filterModeSpinner = filterModeSpinner;
    this.filterValueSpinner = filterValueSpinner;
    this.loadingIndicator = loadingIndicator;
    this.nextYearButton = nextYearButton;
    this.prevYearButton = prevYearButton;
    this.refreshButton = refreshButton;
    this.reportRecycler = reportRecycler;
    this.screenTitleText = screenTitleText;
    this.searchInput = searchInput;
    this.selectedInstallationText = selectedInstallationText;
    this.sortSpinner = sortSpinner;
    this.tableHeaderText = tableHeaderText;
    this.technicalDataButton = technicalDataButton;
    this.yearRow = yearRow;
    this.yearText = yearText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the exact view bind received, which is the top of the inflated layout.
    return rootView;
  }

  @NonNull
  public static ActivityInstallationReportActivitiesBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passing a null parent means no parent is available to turn the layout root's layout_
    // attributes into layout params, so a caller that needs them should use the three-argument
    // overload.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallationReportActivitiesBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed, even though attaching is always refused here, so the inflater
    // can build layout params that fit the parent's type; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_installation_report_activities, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because it is dereferenced here.
      parent.addView(root);
    }
    // Any layout that lacks a required id fails inside bind, so a binding returned from inflate
    // always has every field set.
    return bind(root);
  }

  @NonNull
  public static ActivityInstallationReportActivitiesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before searching, so a break leaves id naming the view that was
    // missing. Lookups run in this fixed order, so only the first absent view is reported: if both
    // searchInput and yearText were missing, the message names searchInput.
    missingId: {
      id = R.id.emptyText;
      // findChildViewById searches the views under rootView and yields null when no view carries
      // the id, which is the only case that leaves the block early.
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.filterCounterText;
      TextView filterCounterText = ViewBindings.findChildViewById(rootView, id);
      if (filterCounterText == null) {
        break missingId;
      }

      id = R.id.filterModeSpinner;
      Spinner filterModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (filterModeSpinner == null) {
        break missingId;
      }

      id = R.id.filterValueSpinner;
      Spinner filterValueSpinner = ViewBindings.findChildViewById(rootView, id);
      if (filterValueSpinner == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      LinearProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.nextYearButton;
      MaterialButton nextYearButton = ViewBindings.findChildViewById(rootView, id);
      if (nextYearButton == null) {
        break missingId;
      }

      id = R.id.prevYearButton;
      MaterialButton prevYearButton = ViewBindings.findChildViewById(rootView, id);
      if (prevYearButton == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.reportRecycler;
      RecyclerView reportRecycler = ViewBindings.findChildViewById(rootView, id);
      if (reportRecycler == null) {
        break missingId;
      }

      id = R.id.screenTitleText;
      TextView screenTitleText = ViewBindings.findChildViewById(rootView, id);
      if (screenTitleText == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.selectedInstallationText;
      TextView selectedInstallationText = ViewBindings.findChildViewById(rootView, id);
      if (selectedInstallationText == null) {
        break missingId;
      }

      id = R.id.sortSpinner;
      Spinner sortSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sortSpinner == null) {
        break missingId;
      }

      id = R.id.tableHeaderText;
      TextView tableHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (tableHeaderText == null) {
        break missingId;
      }

      id = R.id.technicalDataButton;
      MaterialButton technicalDataButton = ViewBindings.findChildViewById(rootView, id);
      if (technicalDataButton == null) {
        break missingId;
      }

      id = R.id.yearRow;
      LinearLayout yearRow = ViewBindings.findChildViewById(rootView, id);
      if (yearRow == null) {
        break missingId;
      }

      id = R.id.yearText;
      TextView yearText = ViewBindings.findChildViewById(rootView, id);
      if (yearText == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast requires the layout root to be
      // a CoordinatorLayout and would throw ClassCastException otherwise.
      return new ActivityInstallationReportActivitiesBinding((CoordinatorLayout) rootView,
          emptyText, filterCounterText, filterModeSpinner, filterValueSpinner, loadingIndicator,
          nextYearButton, prevYearButton, refreshButton, reportRecycler, screenTitleText,
          searchInput, selectedInstallationText, sortSpinner, tableHeaderText, technicalDataButton,
          yearRow, yearText);
    }
    // This line is reached only through a break, so id is the id that was not found. Its resource
    // name makes the message readable, for example "com.solbevan.mobile:id/yearText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
