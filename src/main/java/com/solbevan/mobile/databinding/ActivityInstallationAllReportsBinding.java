/*
 * Gives typed access to the 16 child views of the activity_installation_all_reports layout, whose
 * root must be a CoordinatorLayout. The inflate overloads turn the layout into a view tree and
 * pass its root to bind. bind resolves each child by id in alphabetical order of field name and
 * either builds the binding or throws with the resource name of the first id not found. Every
 * field is final and non-null once construction completes.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solbevan.mobile.R;

/**
 * Instances exist only through bind, since the constructor is private, and each binding belongs to
 * the single tree it was bound to.
 */
public final class ActivityInstallationAllReportsBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout to match the cast in bind; getRoot hands it back as that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Spinner categorySpinner;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Spinner installationSpinner;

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
  public final MaterialButton retryButton;

  @NonNull
  public final TextView screenTitleText;

  @NonNull
  public final MaterialButton technicalDataButton;

  @NonNull
  public final Spinner technicianSpinner;

  @NonNull
  public final LinearLayout yearRow;

  @NonNull
  public final TextView yearText;

  /**
   * Receives views that bind has already checked for null, one per field.
   */
  private ActivityInstallationAllReportsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Spinner categorySpinner, @NonNull TextView emptyText,
      @NonNull MaterialCardView errorCard, @NonNull TextView errorText,
      @NonNull Spinner installationSpinner, @NonNull LinearProgressIndicator loadingIndicator,
      @NonNull MaterialButton nextYearButton, @NonNull MaterialButton prevYearButton,
      @NonNull MaterialButton refreshButton, @NonNull RecyclerView reportRecycler,
      @NonNull MaterialButton retryButton, @NonNull TextView screenTitleText,
      @NonNull MaterialButton technicalDataButton, @NonNull Spinner technicianSpinner,
      @NonNull LinearLayout yearRow, @NonNull TextView yearText) {
    this.rootView = rootView;
    this.categorySpinner = categorySpinner;
    this.emptyText = emptyText;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.installationSpinner = installationSpinner;
    this.loadingIndicator = loadingIndicator;
    this.nextYearButton = nextYearButton;
    this.prevYearButton = prevYearButton;
    this.refreshButton = refreshButton;
    this.reportRecycler = reportRecycler;
    this.retryButton = retryButton;
    this.screenTitleText = screenTitleText;
    this.technicalDataButton = technicalDataButton;
    this.technicianSpinner = technicianSpinner;
    this.yearRow = yearRow;
    this.yearText = yearText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInstallationAllReportsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attach, so the root is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallationAllReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. Attaching is done separately so
    // that the returned view is the layout root, which bind must receive instead of the parent.
    View root = inflater.inflate(R.layout.activity_installation_all_reports, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Reports missing views one at a time. With both emptyText and yearText absent, the exception
   * names emptyText, and yearText would only be reported after emptyText is added to the layout.
   */
  @NonNull
  public static ActivityInstallationAllReportsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.categorySpinner;
      // The lookup covers the views below rootView. The Spinner type is assumed from the layout,
      // so a different view type with this id fails with ClassCastException.
      Spinner categorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (categorySpinner == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.errorCard;
      MaterialCardView errorCard = ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.installationSpinner;
      Spinner installationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (installationSpinner == null) {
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

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.screenTitleText;
      TextView screenTitleText = ViewBindings.findChildViewById(rootView, id);
      if (screenTitleText == null) {
        break missingId;
      }

      id = R.id.technicalDataButton;
      MaterialButton technicalDataButton = ViewBindings.findChildViewById(rootView, id);
      if (technicalDataButton == null) {
        break missingId;
      }

      id = R.id.technicianSpinner;
      Spinner technicianSpinner = ViewBindings.findChildViewById(rootView, id);
      if (technicianSpinner == null) {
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

      // The cast fails with ClassCastException if the root is not a CoordinatorLayout, even when
      // all 16 children were found.
      return new ActivityInstallationAllReportsBinding((CoordinatorLayout) rootView, categorySpinner,
          emptyText, errorCard, errorText, installationSpinner, loadingIndicator, nextYearButton,
          prevYearButton, refreshButton, reportRecycler, retryButton, screenTitleText,
          technicalDataButton, technicianSpinner, yearRow, yearText);
    }
    // Here id is whichever lookup broke out of the block, and its resource name becomes the
    // message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
