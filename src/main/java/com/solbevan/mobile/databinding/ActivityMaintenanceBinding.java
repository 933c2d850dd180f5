/*
 * Gives typed access to the 28 named views of the maintenance layout, among them cards, text
 * fields, buttons, two lists, a swipe-to-refresh container and a progress bar. Both inflate
 * overloads build the view tree and pass its root to bind. bind looks up every required child by
 * id in a fixed sequence and stops at the first one that is absent, throwing with that id's
 * resource name. Only a complete set reaches the private constructor, so every public field of an
 * instance is non-null. Callers reach views through the fields and reach the tree itself through
 * getRoot.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;
import com.solbevan.mobile.presentation.shared.WrapContentRecyclerView;

public final class ActivityMaintenanceBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to ConstraintLayout, so a layout
   * whose root is another type fails with a ClassCastException once all child lookups have passed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialCardView configCard;

  @NonNull
  public final TextView configEmailCcText;

  @NonNull
  public final TextView configEmailSubjectText;

  @NonNull
  public final TextView configEmailToText;

  @NonNull
  public final TextView configScheduleText;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final TextView maintenanceTitleText;

  @NonNull
  public final MaterialCardView manualCard;

  @NonNull
  public final TextView manualEmptyText;

  @NonNull
  public final TextView manualHeaderText;

  /**
   * Typed as the app's own WrapContentRecyclerView, so the view declared under this id must be
   * that class or a subclass. Otherwise the assignment in bind fails its cast even though the id
   * is found.
   */
  @NonNull
  public final WrapContentRecyclerView manualRecycler;

  /**
   * A SwipeRefreshLayout under this id; like every field, it is bound by id alone, so its place in
   * the tree does not matter to bind.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final MaterialCardView runCard;

  @NonNull
  public final MaterialButton runNowButton;

  @NonNull
  public final MaterialCardView runsCard;

  @NonNull
  public final TextView runsEmptyText;

  /**
   * Same type rule as manualRecycler: a plain RecyclerView under this id would pass the lookup and
   * then fail the cast on assignment.
   */
  @NonNull
  public final WrapContentRecyclerView runsRecycler;

  @NonNull
  public final TextView selectedRunLabelText;

  @NonNull
  public final TextView selectedRunLogText;

  @NonNull
  public final MaterialButton syncBinsaButton;

  @NonNull
  public final LinearLayout topBar;

  /**
   * The 29 parameters follow the field order. Adding a view means adding a field, a parameter
   * here, an assignment and a lookup in bind, with all of them in the same position. Many
   * neighbours share the type TextView, so a swapped pair would still compile and silently bind
   * the wrong views.
   */
  private ActivityMaintenanceBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialCardView configCard,
      @NonNull TextView configEmailCcText, @NonNull TextView configEmailSubjectText,
      @NonNull TextView configEmailToText, @NonNull TextView configScheduleText,
      @NonNull LinearLayout contentContainer, @NonNull ScrollView contentScroll,
      @NonNull TextView descriptionText, @NonNull MaterialCardView errorCard,
      @NonNull TextView errorText, @NonNull ProgressBar loadingProgress,
      @NonNull TextView maintenanceTitleText, @NonNull MaterialCardView manualCard,
      @NonNull TextView manualEmptyText, @NonNull TextView manualHeaderText,
      @NonNull WrapContentRecyclerView manualRecycler, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull MaterialButton retryButton, @NonNull MaterialCardView runCard,
      @NonNull MaterialButton runNowButton, @NonNull MaterialCardView runsCard,
      @NonNull TextView runsEmptyText, @NonNull WrapContentRecyclerView runsRecycler,
      @NonNull TextView selectedRunLabelText, @NonNull TextView selectedRunLogText,
      @NonNull MaterialButton syncBinsaButton, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.configCard = configCard;
    this.configEmailCcText = configEmailCcText;
    this.configEmailSubjectText = configEmailSubjectText;
    this.configEmailToText = configEmailToText;
    this.configScheduleText = configScheduleText;
    this.contentContainer = contentContainer;
    this.contentScroll = contentScroll;
    this.descriptionText = descriptionText;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.loadingProgress = loadingProgress;
    this.maintenanceTitleText = maintenanceTitleText;
    this.manualCard = manualCard;
    this.manualEmptyText = manualEmptyText;
    this.manualHeaderText = manualHeaderText;
    this.manualRecycler = manualRecycler;
    this.refreshLayout = refreshLayout;
    this.retryButton = retryButton;
    this.runCard = runCard;
    this.runNowButton = runNowButton;
    this.runsCard = runsCard;
    this.runsEmptyText = runsEmptyText;
    this.runsRecycler = runsRecycler;
    this.selectedRunLabelText = selectedRunLabelText;
    this.selectedRunLogText = selectedRunLogText;
    this.syncBinsaButton = syncBinsaButton;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMaintenanceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to resolve the root's layout parameters against.
    // Use the three-argument form when the root's own sizing in the XML must take effect.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMaintenanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so a non-null parent only supplies layout
    // parameters for the root. Attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_maintenance, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws a
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMaintenanceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every lookup below writes its id into id before searching. A break out of this block
    // therefore leaves id naming the exact view that was not found, and the return at the end of
    // the block runs only if no break happened.
    missingId: {
      // Lookups run in alphabetical order of id name, not in layout order. When several views are
      // missing, only the first in this order is reported. Restoring it and running again may then
      // report the next one.
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.configCard;
      MaterialCardView configCard = ViewBindings.findChildViewById(rootView, id);
      if (configCard == null) {
        break missingId;
      }

      id = R.id.configEmailCcText;
      TextView configEmailCcText = ViewBindings.findChildViewById(rootView, id);
      if (configEmailCcText == null) {
        break missingId;
      }

      id = R.id.configEmailSubjectText;
      TextView configEmailSubjectText = ViewBindings.findChildViewById(rootView, id);
      if (configEmailSubjectText == null) {
        break missingId;
      }

      id = R.id.configEmailToText;
      TextView configEmailToText = ViewBindings.findChildViewById(rootView, id);
      if (configEmailToText == null) {
        break missingId;
      }

      id = R.id.configScheduleText;
      TextView configScheduleText = ViewBindings.findChildViewById(rootView, id);
      if (configScheduleText == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      ScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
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

      // A ProgressBar under this id. A view of another type with the same id fails the cast on
      // assignment rather than being reported as missing.
      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.maintenanceTitleText;
      TextView maintenanceTitleText = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceTitleText == null) {
        break missingId;
      }

      id = R.id.manualCard;
      MaterialCardView manualCard = ViewBindings.findChildViewById(rootView, id);
      if (manualCard == null) {
        break missingId;
      }

      id = R.id.manualEmptyText;
      TextView manualEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (manualEmptyText == null) {
        break missingId;
      }

      id = R.id.manualHeaderText;
      TextView manualHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (manualHeaderText == null) {
        break missingId;
      }

      // A lookup that returns null and a lookup that finds a view of the wrong type fail
      // differently. The first breaks to the named error below; the second throws a
      // ClassCastException straight from this assignment.
      id = R.id.manualRecycler;
      WrapContentRecyclerView manualRecycler = ViewBindings.findChildViewById(rootView, id);
      if (manualRecycler == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.runCard;
      MaterialCardView runCard = ViewBindings.findChildViewById(rootView, id);
      if (runCard == null) {
        break missingId;
      }

      id = R.id.runNowButton;
      MaterialButton runNowButton = ViewBindings.findChildViewById(rootView, id);
      if (runNowButton == null) {
        break missingId;
      }

      id = R.id.runsCard;
      MaterialCardView runsCard = ViewBindings.findChildViewById(rootView, id);
      if (runsCard == null) {
        break missingId;
      }

      id = R.id.runsEmptyText;
      TextView runsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (runsEmptyText == null) {
        break missingId;
      }

      id = R.id.runsRecycler;
      WrapContentRecyclerView runsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (runsRecycler == null) {
        break missingId;
      }

      id = R.id.selectedRunLabelText;
      TextView selectedRunLabelText = ViewBindings.findChildViewById(rootView, id);
      if (selectedRunLabelText == null) {
        break missingId;
      }

      id = R.id.selectedRunLogText;
      TextView selectedRunLogText = ViewBindings.findChildViewById(rootView, id);
      if (selectedRunLogText == null) {
        break missingId;
      }

      // Example: if every earlier view exists but this button does not, id is R.id.syncBinsaButton
      // at the break. The error message then ends with com.solbevan.mobile:id/syncBinsaButton.
      id = R.id.syncBinsaButton;
      MaterialButton syncBinsaButton = ViewBindings.findChildViewById(rootView, id);
      if (syncBinsaButton == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The arguments must stay in the constructor's parameter order. The root cast here is the
      // last check, so it runs only after all 28 children were found.
      return new ActivityMaintenanceBinding((ConstraintLayout) rootView, backButton, configCard,
          configEmailCcText, configEmailSubjectText, configEmailToText, configScheduleText,
          contentContainer, contentScroll, descriptionText, errorCard, errorText, loadingProgress,
          maintenanceTitleText, manualCard, manualEmptyText, manualHeaderText, manualRecycler,
          refreshLayout, retryButton, runCard, runNowButton, runsCard, runsEmptyText, runsRecycler,
          selectedRunLabelText, selectedRunLogText, syncBinsaButton, topBar);
    }
    // getResourceName returns the package:type/entry form of the id recorded before the break,
    // which turns the integer into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
