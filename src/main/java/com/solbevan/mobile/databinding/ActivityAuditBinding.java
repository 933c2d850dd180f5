/*
 * Binds the audit screen's layout. The inflate overloads build the view tree from
 * R.layout.activity_audit and pass it to bind, which finds twenty-five child views by id and
 * returns them in one holder whose fields cannot be reassigned. The lookups run in a fixed order
 * and stop at the first missing id, so the thrown message names exactly one view even when several
 * are absent. The binding stores references only and sets no text, visibility or listeners, so
 * these views keep whatever state the layout and later callers give them.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.solbevan.mobile.R;

/**
 * Each public field holds the view with the same-named id in activity_audit, and all of them are
 * final and assigned once in the constructor.
 */
public final class ActivityAuditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView accessDeniedText;

  @NonNull
  public final MaterialButton applyFiltersButton;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final LinearLayout dailyContainer;

  @NonNull
  public final TextView dailyEmptyText;

  @NonNull
  public final TextInputEditText daysInputEditText;

  @NonNull
  public final TextView emptyText;

  /**
   * The field is declared as MaterialCardView, so the view with id errorCard must be that class or
   * a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout kpiContainer;

  @NonNull
  public final TextView kpiEmptyText;

  @NonNull
  public final TextInputEditText limitInputEditText;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final LinearLayout recentEventsContainer;

  @NonNull
  public final TextView recentEventsEmptyText;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final TextView refreshingText;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout topActionsContainer;

  @NonNull
  public final TextView topActionsEmptyText;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final LinearLayout topUsersContainer;

  @NonNull
  public final TextView topUsersEmptyText;

  /**
   * The constructor takes all twenty-five views by position, and many share a type. Swapping two
   * arguments of the same type would still compile, so the argument order in bind must match this
   * parameter list.
   */
  private ActivityAuditBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView accessDeniedText, @NonNull MaterialButton applyFiltersButton,
      @NonNull MaterialButton backButton, @NonNull LinearLayout contentContainer,
      @NonNull LinearLayout dailyContainer, @NonNull TextView dailyEmptyText,
      @NonNull TextInputEditText daysInputEditText, @NonNull TextView emptyText,
      @NonNull MaterialCardView errorCard, @NonNull TextView errorText,
      @NonNull LinearLayout kpiContainer, @NonNull TextView kpiEmptyText,
      @NonNull TextInputEditText limitInputEditText, @NonNull ProgressBar loadingProgress,
      @NonNull LinearLayout recentEventsContainer, @NonNull TextView recentEventsEmptyText,
      @NonNull MaterialButton refreshButton, @NonNull TextView refreshingText,
      @NonNull MaterialButton retryButton, @NonNull TextView titleText,
      @NonNull LinearLayout topActionsContainer, @NonNull TextView topActionsEmptyText,
      @NonNull LinearLayout topBar, @NonNull LinearLayout topUsersContainer,
      @NonNull TextView topUsersEmptyText) {
    this.rootView = rootView;
    this.accessDeniedText = accessDeniedText;
    this.applyFiltersButton = applyFiltersButton;
    this.backButton = backButton;
    this.contentContainer = contentContainer;
    this.dailyContainer = dailyContainer;
    this.dailyEmptyText = dailyEmptyText;
    this.daysInputEditText = daysInputEditText;
    this.emptyText = emptyText;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.kpiContainer = kpiContainer;
    this.kpiEmptyText = kpiEmptyText;
    this.limitInputEditText = limitInputEditText;
    this.loadingProgress = loadingProgress;
    this.recentEventsContainer = recentEventsContainer;
    this.recentEventsEmptyText = recentEventsEmptyText;
    this.refreshButton = refreshButton;
    this.refreshingText = refreshingText;
    this.retryButton = retryButton;
    this.titleText = titleText;
    this.topActionsContainer = topActionsContainer;
    this.topActionsEmptyText = topActionsEmptyText;
    this.topBar = topBar;
    this.topUsersContainer = topUsersContainer;
    this.topUsersEmptyText = topUsersEmptyText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The root is kept private and exposed only here, typed as ConstraintLayout rather than View.
    return rootView;
  }

  @NonNull
  public static ActivityAuditBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): with no parent, the root's layout_ attributes
    // produce no layout parameters and the view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout parameters. The false flag keeps the inflater from
    // attaching, so the explicit addView below is the single attach point and the view is never
    // added twice.
    View root = inflater.inflate(R.layout.activity_audit, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuditBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If rootView is not a ViewGroup, findChildViewById has no children to search and returns
      // null, so bind fails on this first id. Only views below the root are searched, so a root
      // that itself carries one of these ids is not matched.
      id = R.id.accessDeniedText;
      TextView accessDeniedText = ViewBindings.findChildViewById(rootView, id);
      if (accessDeniedText == null) {
        break missingId;
      }

      id = R.id.applyFiltersButton;
      MaterialButton applyFiltersButton = ViewBindings.findChildViewById(rootView, id);
      if (applyFiltersButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.dailyContainer;
      LinearLayout dailyContainer = ViewBindings.findChildViewById(rootView, id);
      if (dailyContainer == null) {
        break missingId;
      }

      id = R.id.dailyEmptyText;
      TextView dailyEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (dailyEmptyText == null) {
        break missingId;
      }

      // daysInputEditText and limitInputEditText are declared as TextInputEditText. A plain
      // EditText with these ids would throw ClassCastException on assignment instead of reaching
      // the null check.
      id = R.id.daysInputEditText;
      TextInputEditText daysInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (daysInputEditText == null) {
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

      id = R.id.kpiContainer;
      LinearLayout kpiContainer = ViewBindings.findChildViewById(rootView, id);
      if (kpiContainer == null) {
        break missingId;
      }

      id = R.id.kpiEmptyText;
      TextView kpiEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (kpiEmptyText == null) {
        break missingId;
      }

      id = R.id.limitInputEditText;
      TextInputEditText limitInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (limitInputEditText == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.recentEventsContainer;
      LinearLayout recentEventsContainer = ViewBindings.findChildViewById(rootView, id);
      if (recentEventsContainer == null) {
        break missingId;
      }

      id = R.id.recentEventsEmptyText;
      TextView recentEventsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (recentEventsEmptyText == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.refreshingText;
      TextView refreshingText = ViewBindings.findChildViewById(rootView, id);
      if (refreshingText == null) {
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

      id = R.id.topActionsContainer;
      LinearLayout topActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (topActionsContainer == null) {
        break missingId;
      }

      id = R.id.topActionsEmptyText;
      TextView topActionsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (topActionsEmptyText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.topUsersContainer;
      LinearLayout topUsersContainer = ViewBindings.findChildViewById(rootView, id);
      if (topUsersContainer == null) {
        break missingId;
      }

      // This is the last of the twenty-five lookups. Their order follows the alphabetical order of
      // the id names, and that order decides which id is reported when several are missing.
      id = R.id.topUsersEmptyText;
      TextView topUsersEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (topUsersEmptyText == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups succeed, and the cast of the root to
      // ConstraintLayout is checked after every child view was found.
      return new ActivityAuditBinding((ConstraintLayout) rootView, accessDeniedText,
          applyFiltersButton, backButton, contentContainer, dailyContainer, dailyEmptyText,
          daysInputEditText, emptyText, errorCard, errorText, kpiContainer, kpiEmptyText,
          limitInputEditText, loadingProgress, recentEventsContainer, recentEventsEmptyText,
          refreshButton, refreshingText, retryButton, titleText, topActionsContainer,
          topActionsEmptyText, topBar, topUsersContainer, topUsersEmptyText);
    }
    // For example, if only retryButton is missing, id holds R.id.retryButton when the break
    // happens. getResourceName then gives a string of the form package:id/retryButton, and the
    // message is "Missing required view with ID: " followed by that string.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends bind with this exception, no binding object is created, and bind itself
    // leaves the view tree unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
