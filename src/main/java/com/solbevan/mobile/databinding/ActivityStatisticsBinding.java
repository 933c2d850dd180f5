/*
 * Gives the activity_statistics layout typed access to its views. inflate loads
 * R.layout.activity_statistics, attaches it to a parent only on request, and passes the root to
 * bind. bind fetches twenty-four children by id in field-name order, then calls the private
 * constructor. A binding is returned only when fully populated; the first absent id ends the
 * lookups and is reported through a NullPointerException. The root is cast to ConstraintLayout.
 * The fields cover text views, buttons, cards, a RecyclerView and a ProgressBar, each under the
 * exact class bind assigns it to.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ActivityStatisticsBinding implements ViewBinding {
  /**
   * Private and returned by getRoot with its ConstraintLayout type, so callers can use
   * layout-specific methods without casting.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and non-null after bind, since the constructor runs only once every
   * lookup has succeeded.
   */
  @NonNull
  public final TextView accessDeniedText;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final NestedScrollView contentScroll;

  /**
   * Only the view reference is stored; bind sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView databasesRecycler;

  @NonNull
  public final TextView emptyText;

  /**
   * Held as MaterialCardView; another class under this id makes the assignment in bind throw
   * ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton exportBinsaButton;

  @NonNull
  public final TextView exportBinsaStatusText;

  /**
   * Typed as the platform ProgressBar, so any ProgressBar subclass in the layout passes the
   * assignment in bind.
   */
  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final MaterialButton nextYearButton;

  @NonNull
  public final MaterialCardView overviewCard;

  @NonNull
  public final TextView overviewInterventionText;

  @NonNull
  public final TextView overviewIsolatedText;

  @NonNull
  public final TextView overviewMaintenanceText;

  @NonNull
  public final TextView overviewReportsText;

  @NonNull
  public final TextView overviewSafetyStudyText;

  @NonNull
  public final TextView overviewWorkOrderText;

  @NonNull
  public final MaterialButton prevYearButton;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView titleText;

  /**
   * Bound as LinearLayout; a layout that keeps this id but changes its class makes bind fail for
   * every caller, not only for code that reads topBar.
   */
  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView yearText;

  /**
   * Private, so bind is the sole way to build an instance and the all-present rule cannot be
   * skipped; it stores references only.
   */
  private ActivityStatisticsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView accessDeniedText, @NonNull MaterialButton backButton,
      @NonNull NestedScrollView contentScroll, @NonNull RecyclerView databasesRecycler,
      @NonNull TextView emptyText, @NonNull MaterialCardView errorCard, @NonNull TextView errorText,
      @NonNull MaterialButton exportBinsaButton, @NonNull TextView exportBinsaStatusText,
      @NonNull ProgressBar loadingProgress, @NonNull MaterialButton nextYearButton,
      @NonNull MaterialCardView overviewCard, @NonNull TextView overviewInterventionText,
      @NonNull TextView overviewIsolatedText, @NonNull TextView overviewMaintenanceText,
      @NonNull TextView overviewReportsText, @NonNull TextView overviewSafetyStudyText,
      @NonNull TextView overviewWorkOrderText, @NonNull MaterialButton prevYearButton,
      @NonNull MaterialButton refreshButton, @NonNull MaterialButton retryButton,
      @NonNull TextView titleText, @NonNull LinearLayout topBar, @NonNull TextView yearText) {
    this.rootView = rootView;
    this.accessDeniedText = accessDeniedText;
    this.backButton = backButton;
    this.contentScroll = contentScroll;
    this.databasesRecycler = databasesRecycler;
    this.emptyText = emptyText;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.exportBinsaButton = exportBinsaButton;
    this.exportBinsaStatusText = exportBinsaStatusText;
    this.loadingProgress = loadingProgress;
    this.nextYearButton = nextYearButton;
    this.overviewCard = overviewCard;
    this.overviewInterventionText = overviewInterventionText;
    this.overviewIsolatedText = overviewIsolatedText;
    this.overviewMaintenanceText = overviewMaintenanceText;
    this.overviewReportsText = overviewReportsText;
    this.overviewSafetyStudyText = overviewSafetyStudyText;
    this.overviewWorkOrderText = overviewWorkOrderText;
    this.prevYearButton = prevYearButton;
    this.refreshButton = refreshButton;
    this.retryButton = retryButton;
    this.titleText = titleText;
    this.topBar = topBar;
    this.yearText = yearText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attaching; the caller adds getRoot to the screen afterwards.
   */
  @NonNull
  public static ActivityStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because parent.addView is called on it without
   * a check and throws NullPointerException on null.
   */
  @NonNull
  public static ActivityStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the inflated root instead of parent, which bind must receive;
    // when parent is non-null it still provides matching layout params.
    View root = inflater.inflate(R.layout.activity_statistics, parent, false);
    if (attachToParent) {
      // Adding here, after inflation, yields the same hierarchy as attachToRoot true while keeping
      // the reference to the inflated view.
      parent.addView(root);
    }
    // The view is already attached at this point, so if bind throws, parent keeps the inflated
    // tree although no binding reaches the caller.
    return bind(root);
  }

  /**
   * Precondition: rootView is a ConstraintLayout whose descendants carry all twenty-four ids with
   * the expected view classes.
   */
  @NonNull
  public static ActivityStatisticsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // With both retryButton and accessDeniedText absent, the lookup stops at accessDeniedText, the
    // earlier field name, and the message names only it; once that is fixed, a second run reports
    // retryButton.
    missingId: {
      id = R.id.accessDeniedText;
      TextView accessDeniedText = ViewBindings.findChildViewById(rootView, id);
      if (accessDeniedText == null) {
        break missingId;
      }

      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.databasesRecycler;
      RecyclerView databasesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (databasesRecycler == null) {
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

      id = R.id.exportBinsaButton;
      MaterialButton exportBinsaButton = ViewBindings.findChildViewById(rootView, id);
      if (exportBinsaButton == null) {
        break missingId;
      }

      id = R.id.exportBinsaStatusText;
      TextView exportBinsaStatusText = ViewBindings.findChildViewById(rootView, id);
      if (exportBinsaStatusText == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.nextYearButton;
      MaterialButton nextYearButton = ViewBindings.findChildViewById(rootView, id);
      if (nextYearButton == null) {
        break missingId;
      }

      id = R.id.overviewCard;
      MaterialCardView overviewCard = ViewBindings.findChildViewById(rootView, id);
      if (overviewCard == null) {
        break missingId;
      }

      id = R.id.overviewInterventionText;
      TextView overviewInterventionText = ViewBindings.findChildViewById(rootView, id);
      if (overviewInterventionText == null) {
        break missingId;
      }

      id = R.id.overviewIsolatedText;
      TextView overviewIsolatedText = ViewBindings.findChildViewById(rootView, id);
      if (overviewIsolatedText == null) {
        break missingId;
      }

      id = R.id.overviewMaintenanceText;
      TextView overviewMaintenanceText = ViewBindings.findChildViewById(rootView, id);
      if (overviewMaintenanceText == null) {
        break missingId;
      }

      id = R.id.overviewReportsText;
      TextView overviewReportsText = ViewBindings.findChildViewById(rootView, id);
      if (overviewReportsText == null) {
        break missingId;
      }

      id = R.id.overviewSafetyStudyText;
      TextView overviewSafetyStudyText = ViewBindings.findChildViewById(rootView, id);
      if (overviewSafetyStudyText == null) {
        break missingId;
      }

      id = R.id.overviewWorkOrderText;
      TextView overviewWorkOrderText = ViewBindings.findChildViewById(rootView, id);
      if (overviewWorkOrderText == null) {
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

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.yearText;
      TextView yearText = ViewBindings.findChildViewById(rootView, id);
      if (yearText == null) {
        break missingId;
      }

      // Runs only after all twenty-four lookups returned views; because the cast is last, a wrong
      // root type appears as ClassCastException only once every id was found.
      return new ActivityStatisticsBinding((ConstraintLayout) rootView, accessDeniedText, backButton,
          contentScroll, databasesRecycler, emptyText, errorCard, errorText, exportBinsaButton,
          exportBinsaStatusText, loadingProgress, nextYearButton, overviewCard,
          overviewInterventionText, overviewIsolatedText, overviewMaintenanceText, overviewReportsText,
          overviewSafetyStudyText, overviewWorkOrderText, prevYearButton, refreshButton, retryButton,
          titleText, topBar, yearText);
    }
    // getResourceName turns the numeric id into a readable name such as
    // com.solbevan.mobile:id/yearText for the message. The exception type is NullPointerException,
    // not an IllegalStateException.
    String missingId = rootView.getResources().getResourceName(id);
    // Only a break reaches this line, since the labeled block leaves normally only through the
    // return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
