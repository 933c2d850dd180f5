/*
 * Wraps the views of the activity_planning layout in one object so callers read typed, non-null
 * fields instead of repeating id lookups. The inflate overloads build the view tree from
 * R.layout.activity_planning and hand its root to bind. bind looks up every required child by id,
 * stops at the first one that is absent, and throws with that id's resource name. Only when every
 * lookup succeeds does it call the private constructor, which stores the references, while getRoot
 * returns the ConstraintLayout root.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;
import com.solbevan.mobile.presentation.planning.PlanningLegendSwatchView;
import com.solbevan.mobile.presentation.shared.WrapContentRecyclerView;

/**
 * Holds one final reference per required view. Because the constructor is private, instances come
 * only from bind, either called directly or reached through inflate.
 */
public final class ActivityPlanningBinding implements ViewBinding {
  /**
   * Root handed to bind. It stays private and is exposed only through getRoot, which is the
   * ViewBinding contract method; all other views are public fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public view field below is final and assigned once by the constructor. Each is non-null
   * for as long as a binding exists, because bind throws before construction if any lookup returns
   * null.
   */
  @NonNull
  public final MaterialCardView adminPlanningCard;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialCardView calendarCard;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final MaterialCardView controlsCard;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton eventTypeFilterAllButton;

  @NonNull
  public final LinearLayout eventTypeFilterContainer;

  @NonNull
  public final MaterialButton eventTypeFilterNoneButton;

  @NonNull
  public final TextView focusDateValueText;

  /**
   * This field and the other two swatch fields use the project's own swatch view type.
   * findChildViewById returns its generic type unchecked, so a view of another class under this id
   * fails with ClassCastException at the typed assignment in bind, not with the missing-view
   * error.
   */
  @NonNull
  public final PlanningLegendSwatchView legendAssignmentSwatch;

  @NonNull
  public final MaterialCardView legendCard;

  @NonNull
  public final PlanningLegendSwatchView legendInterventionSwatch;

  @NonNull
  public final PlanningLegendSwatchView legendUnavailabilitySwatch;

  /**
   * Stored exactly as found. The binding applies no visibility, text or state to this view or any
   * other, so the layout's XML defaults hold until the caller changes them, including for the
   * error card, retry button and empty texts.
   */
  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final MaterialButton manualExportButton;

  @NonNull
  public final MaterialButton modeAnnualButton;

  @NonNull
  public final MaterialButton modeDailyButton;

  @NonNull
  public final MaterialButton modeMonthlyButton;

  @NonNull
  public final MaterialButton modeWeeklyButton;

  /**
   * Not next to prevMonthButton because fields follow alphabetical order, not screen position. The
   * same holds for the other related pairs, such as the All and None filter buttons and their
   * containers.
   */
  @NonNull
  public final MaterialButton nextMonthButton;

  @NonNull
  public final MaterialButton pickDateButton;

  @NonNull
  public final TextView planningExportsEmptyText;

  /**
   * Three fields share WrapContentRecyclerView: this one, planningRowsRecycler and
   * planningRunsRecycler. Each comes from its own id, and the binding attaches no adapter or
   * layout manager to any of them.
   */
  @NonNull
  public final WrapContentRecyclerView planningExportsRecycler;

  @NonNull
  public final TextView planningExportsTitleText;

  @NonNull
  public final TextView planningFilterCounterText;

  @NonNull
  public final LinearLayout planningFiltersPanel;

  @NonNull
  public final WrapContentRecyclerView planningRowsRecycler;

  @NonNull
  public final TextView planningRunsEmptyText;

  @NonNull
  public final WrapContentRecyclerView planningRunsRecycler;

  @NonNull
  public final TextView planningRunsTitleText;

  @NonNull
  public final ScrollView planningScrollView;

  @NonNull
  public final TextView planningTitleText;

  @NonNull
  public final MaterialButton prevMonthButton;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final MaterialButton resourceFilterAllButton;

  @NonNull
  public final LinearLayout resourceFilterContainer;

  @NonNull
  public final MaterialButton resourceFilterNoneButton;

  @NonNull
  public final TextView resourceHeaderText;

  @NonNull
  public final MaterialButton retryButton;

  /**
   * The sticky header views and the plain timelineHeaderContainer, timelineHeaderRow and
   * resourceHeaderText come from separate ids. The binding keeps no link between them, so code
   * that fills one header must fill its sticky counterpart itself.
   */
  @NonNull
  public final TextView stickyResourceHeaderText;

  @NonNull
  public final LinearLayout stickyTimelineHeaderContainer;

  @NonNull
  public final LinearLayout stickyTimelineHeaderRow;

  @NonNull
  public final LinearLayout timelineHeaderContainer;

  @NonNull
  public final LinearLayout timelineHeaderRow;

  @NonNull
  public final MaterialButton todayButton;

  @NonNull
  public final MaterialButton toggleFiltersButton;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Held as a separate reference alongside the four mode buttons. The binding sets no checked
   * state or listener on the group or on the buttons.
   */
  @NonNull
  public final MaterialButtonToggleGroup viewModeGroup;

  /**
   * Private, so the only path to an instance is bind, which passes views it has already
   * null-checked. Parameters follow field order, and neighbouring arguments of the same type, such
   * as the four mode buttons, would swap silently if reordered because the compiler cannot tell
   * them apart.
   */
  private ActivityPlanningBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView adminPlanningCard, @NonNull MaterialButton backButton,
      @NonNull MaterialCardView calendarCard, @NonNull LinearLayout contentContainer,
      @NonNull MaterialCardView controlsCard, @NonNull TextView emptyText,
      @NonNull MaterialCardView errorCard, @NonNull TextView errorText,
      @NonNull MaterialButton eventTypeFilterAllButton,
      @NonNull LinearLayout eventTypeFilterContainer,
      @NonNull MaterialButton eventTypeFilterNoneButton, @NonNull TextView focusDateValueText,
      @NonNull PlanningLegendSwatchView legendAssignmentSwatch,
      @NonNull MaterialCardView legendCard,
      @NonNull PlanningLegendSwatchView legendInterventionSwatch,
      @NonNull PlanningLegendSwatchView legendUnavailabilitySwatch,
      @NonNull ProgressBar loadingProgress, @NonNull MaterialButton manualExportButton,
      @NonNull MaterialButton modeAnnualButton, @NonNull MaterialButton modeDailyButton,
      @NonNull MaterialButton modeMonthlyButton, @NonNull MaterialButton modeWeeklyButton,
      @NonNull MaterialButton nextMonthButton, @NonNull MaterialButton pickDateButton,
      @NonNull TextView planningExportsEmptyText,
      @NonNull WrapContentRecyclerView planningExportsRecycler,
      @NonNull TextView planningExportsTitleText, @NonNull TextView planningFilterCounterText,
      @NonNull LinearLayout planningFiltersPanel,
      @NonNull WrapContentRecyclerView planningRowsRecycler,
      @NonNull TextView planningRunsEmptyText,
      @NonNull WrapContentRecyclerView planningRunsRecycler, @NonNull TextView planningRunsTitleText,
      @NonNull ScrollView planningScrollView, @NonNull TextView planningTitleText,
      @NonNull MaterialButton prevMonthButton, @NonNull SwipeRefreshLayout refreshLayout,
      @NonNull MaterialButton resourceFilterAllButton,
      @NonNull LinearLayout resourceFilterContainer,
      @NonNull MaterialButton resourceFilterNoneButton, @NonNull TextView resourceHeaderText,
      @NonNull MaterialButton retryButton, @NonNull TextView stickyResourceHeaderText,
      @NonNull LinearLayout stickyTimelineHeaderContainer,
      @NonNull LinearLayout stickyTimelineHeaderRow,
      @NonNull LinearLayout timelineHeaderContainer, @NonNull LinearLayout timelineHeaderRow,
      @NonNull MaterialButton todayButton, @NonNull MaterialButton toggleFiltersButton,
      @NonNull LinearLayout topBar, @NonNull MaterialButtonToggleGroup viewModeGroup) {
    // Plain assignments with no checks. The @NonNull annotations are only hints, so the non-null
    // guarantee rests entirely on bind having verified every lookup first.
    this.rootView = rootView;
    this.adminPlanningCard = adminPlanningCard;
    this.backButton = backButton;
    this.calendarCard = calendarCard;
    this.contentContainer = contentContainer;
    this.controlsCard = controlsCard;
    this.emptyText = emptyText;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.eventTypeFilterAllButton = eventTypeFilterAllButton;
    this.eventTypeFilterContainer = eventTypeFilterContainer;
    this.eventTypeFilterNoneButton = eventTypeFilterNoneButton;
    this.focusDateValueText = focusDateValueText;
    this.legendAssignmentSwatch = legendAssignmentSwatch;
    this.legendCard = legendCard;
    this.legendInterventionSwatch = legendInterventionSwatch;
    this.legendUnavailabilitySwatch = legendUnavailabilitySwatch;
    this.loadingProgress = loadingProgress;
    this.manualExportButton = manualExportButton;
    this.modeAnnualButton = modeAnnualButton;
    this.modeDailyButton = modeDailyButton;
    this.modeMonthlyButton = modeMonthlyButton;
    this.modeWeeklyButton = modeWeeklyButton;
    this.nextMonthButton = nextMonthButton;
    this.pickDateButton = pickDateButton;
    this.planningExportsEmptyText = planningExportsEmptyText;
    this.planningExportsRecycler = planningExportsRecycler;
    this.planningExportsTitleText = planningExportsTitleText;
    this.planningFilterCounterText = planningFilterCounterText;
    this.planningFiltersPanel = planningFiltersPanel;
    this.planningRowsRecycler = planningRowsRecycler;
    this.planningRunsEmptyText = planningRunsEmptyText;
    this.planningRunsRecycler = planningRunsRecycler;
    this.planningRunsTitleText = planningRunsTitleText;
    this.planningScrollView = planningScrollView;
    this.planningTitleText = planningTitleText;
    this.prevMonthButton = prevMonthButton;
    this.refreshLayout = refreshLayout;
    this.resourceFilterAllButton = resourceFilterAllButton;
    this.resourceFilterContainer = resourceFilterContainer;
    this.resourceFilterNoneButton = resourceFilterNoneButton;
    this.resourceHeaderText = resourceHeaderText;
    this.retryButton = retryButton;
    this.stickyResourceHeaderText = stickyResourceHeaderText;
    this.stickyTimelineHeaderContainer = stickyTimelineHeaderContainer;
    this.stickyTimelineHeaderRow = stickyTimelineHeaderRow;
    this.timelineHeaderContainer = timelineHeaderContainer;
    this.timelineHeaderRow = timelineHeaderRow;
    this.todayButton = todayButton;
    this.toggleFiltersButton = toggleFiltersButton;
    this.topBar = topBar;
    this.viewModeGroup = viewModeGroup;
  }

  /**
   * Satisfies ViewBinding and narrows the return type to ConstraintLayout. A caller can pass the
   * result to setContentView or add it to a parent without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlanningBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the attach branch in the overload
    // below is never taken from here. With no parent, the root receives no layout params from one.
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent lets LayoutInflater build the root's layout params from that parent even when
   * the view is not attached to it.
   */
  @NonNull
  public static ActivityPlanningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is always false here because LayoutInflater.inflate with true returns the parent
    // rather than the inflated root. bind must receive the layout's own root so it can find its
    // children and cast it.
    View root = inflater.inflate(R.layout.activity_planning, parent, false);
    // Attachment is done by hand instead. With attachToParent true and a null parent this branch
    // throws NullPointerException, so a caller that asks for attachment must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment, so if a view is missing, the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Accepts any already-inflated root, including one inflated elsewhere. The call either returns a
   * fully filled binding or throws; it never returns a partly filled one.
   */
  @NonNull
  public static ActivityPlanningBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup sets id before it searches, so after a break id names the view that was not
    // found. The success path returns from inside the block and never reaches the code after it.
    missingId: {
      id = R.id.adminPlanningCard;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, and
      // returns null when nothing under the root carries this id.
      MaterialCardView adminPlanningCard = ViewBindings.findChildViewById(rootView, id);
      if (adminPlanningCard == null) {
        break missingId;
      }

      // Lookups run in field-name order. If both backButton and topBar are absent, the break
      // happens here and the message names backButton; topBar is never searched.
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.calendarCard;
      MaterialCardView calendarCard = ViewBindings.findChildViewById(rootView, id);
      if (calendarCard == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.controlsCard;
      MaterialCardView controlsCard = ViewBindings.findChildViewById(rootView, id);
      if (controlsCard == null) {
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

      id = R.id.eventTypeFilterAllButton;
      MaterialButton eventTypeFilterAllButton = ViewBindings.findChildViewById(rootView, id);
      if (eventTypeFilterAllButton == null) {
        break missingId;
      }

      id = R.id.eventTypeFilterContainer;
      LinearLayout eventTypeFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (eventTypeFilterContainer == null) {
        break missingId;
      }

      id = R.id.eventTypeFilterNoneButton;
      MaterialButton eventTypeFilterNoneButton = ViewBindings.findChildViewById(rootView, id);
      if (eventTypeFilterNoneButton == null) {
        break missingId;
      }

      id = R.id.focusDateValueText;
      TextView focusDateValueText = ViewBindings.findChildViewById(rootView, id);
      if (focusDateValueText == null) {
        break missingId;
      }

      id = R.id.legendAssignmentSwatch;
      PlanningLegendSwatchView legendAssignmentSwatch = ViewBindings.findChildViewById(rootView, id);
      if (legendAssignmentSwatch == null) {
        break missingId;
      }

      id = R.id.legendCard;
      MaterialCardView legendCard = ViewBindings.findChildViewById(rootView, id);
      if (legendCard == null) {
        break missingId;
      }

      id = R.id.legendInterventionSwatch;
      PlanningLegendSwatchView legendInterventionSwatch = ViewBindings.findChildViewById(rootView, id);
      if (legendInterventionSwatch == null) {
        break missingId;
      }

      id = R.id.legendUnavailabilitySwatch;
      PlanningLegendSwatchView legendUnavailabilitySwatch = ViewBindings.findChildViewById(rootView, id);
      if (legendUnavailabilitySwatch == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.manualExportButton;
      MaterialButton manualExportButton = ViewBindings.findChildViewById(rootView, id);
      if (manualExportButton == null) {
        break missingId;
      }

      id = R.id.modeAnnualButton;
      MaterialButton modeAnnualButton = ViewBindings.findChildViewById(rootView, id);
      if (modeAnnualButton == null) {
        break missingId;
      }

      id = R.id.modeDailyButton;
      MaterialButton modeDailyButton = ViewBindings.findChildViewById(rootView, id);
      if (modeDailyButton == null) {
        break missingId;
      }

      id = R.id.modeMonthlyButton;
      MaterialButton modeMonthlyButton = ViewBindings.findChildViewById(rootView, id);
      if (modeMonthlyButton == null) {
        break missingId;
      }

      id = R.id.modeWeeklyButton;
      MaterialButton modeWeeklyButton = ViewBindings.findChildViewById(rootView, id);
      if (modeWeeklyButton == null) {
        break missingId;
      }

      id = R.id.nextMonthButton;
      MaterialButton nextMonthButton = ViewBindings.findChildViewById(rootView, id);
      if (nextMonthButton == null) {
        break missingId;
      }

      id = R.id.pickDateButton;
      MaterialButton pickDateButton = ViewBindings.findChildViewById(rootView, id);
      if (pickDateButton == null) {
        break missingId;
      }

      id = R.id.planningExportsEmptyText;
      TextView planningExportsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (planningExportsEmptyText == null) {
        break missingId;
      }

      id = R.id.planningExportsRecycler;
      WrapContentRecyclerView planningExportsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (planningExportsRecycler == null) {
        break missingId;
      }

      id = R.id.planningExportsTitleText;
      TextView planningExportsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (planningExportsTitleText == null) {
        break missingId;
      }

      id = R.id.planningFilterCounterText;
      TextView planningFilterCounterText = ViewBindings.findChildViewById(rootView, id);
      if (planningFilterCounterText == null) {
        break missingId;
      }

      id = R.id.planningFiltersPanel;
      LinearLayout planningFiltersPanel = ViewBindings.findChildViewById(rootView, id);
      if (planningFiltersPanel == null) {
        break missingId;
      }

      id = R.id.planningRowsRecycler;
      WrapContentRecyclerView planningRowsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (planningRowsRecycler == null) {
        break missingId;
      }

      id = R.id.planningRunsEmptyText;
      TextView planningRunsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (planningRunsEmptyText == null) {
        break missingId;
      }

      id = R.id.planningRunsRecycler;
      WrapContentRecyclerView planningRunsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (planningRunsRecycler == null) {
        break missingId;
      }

      id = R.id.planningRunsTitleText;
      TextView planningRunsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (planningRunsTitleText == null) {
        break missingId;
      }

      id = R.id.planningScrollView;
      ScrollView planningScrollView = ViewBindings.findChildViewById(rootView, id);
      if (planningScrollView == null) {
        break missingId;
      }

      id = R.id.planningTitleText;
      TextView planningTitleText = ViewBindings.findChildViewById(rootView, id);
      if (planningTitleText == null) {
        break missingId;
      }

      id = R.id.prevMonthButton;
      MaterialButton prevMonthButton = ViewBindings.findChildViewById(rootView, id);
      if (prevMonthButton == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.resourceFilterAllButton;
      MaterialButton resourceFilterAllButton = ViewBindings.findChildViewById(rootView, id);
      if (resourceFilterAllButton == null) {
        break missingId;
      }

      id = R.id.resourceFilterContainer;
      LinearLayout resourceFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (resourceFilterContainer == null) {
        break missingId;
      }

      id = R.id.resourceFilterNoneButton;
      MaterialButton resourceFilterNoneButton = ViewBindings.findChildViewById(rootView, id);
      if (resourceFilterNoneButton == null) {
        break missingId;
      }

      id = R.id.resourceHeaderText;
      TextView resourceHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (resourceHeaderText == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.stickyResourceHeaderText;
      TextView stickyResourceHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (stickyResourceHeaderText == null) {
        break missingId;
      }

      id = R.id.stickyTimelineHeaderContainer;
      LinearLayout stickyTimelineHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (stickyTimelineHeaderContainer == null) {
        break missingId;
      }

      id = R.id.stickyTimelineHeaderRow;
      LinearLayout stickyTimelineHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (stickyTimelineHeaderRow == null) {
        break missingId;
      }

      id = R.id.timelineHeaderContainer;
      LinearLayout timelineHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (timelineHeaderContainer == null) {
        break missingId;
      }

      id = R.id.timelineHeaderRow;
      LinearLayout timelineHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (timelineHeaderRow == null) {
        break missingId;
      }

      id = R.id.todayButton;
      MaterialButton todayButton = ViewBindings.findChildViewById(rootView, id);
      if (todayButton == null) {
        break missingId;
      }

      id = R.id.toggleFiltersButton;
      MaterialButton toggleFiltersButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleFiltersButton == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Last of the 51 lookups. Reaching the return below means every required id resolved to a
      // non-null view.
      id = R.id.viewModeGroup;
      MaterialButtonToggleGroup viewModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (viewModeGroup == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout. A different root class fails
      // here with ClassCastException, and only after all 51 lookups have passed.
      return new ActivityPlanningBinding((ConstraintLayout) rootView, adminPlanningCard, backButton,
          calendarCard, contentContainer, controlsCard, emptyText, errorCard, errorText,
          eventTypeFilterAllButton, eventTypeFilterContainer, eventTypeFilterNoneButton,
          focusDateValueText, legendAssignmentSwatch, legendCard, legendInterventionSwatch,
          legendUnavailabilitySwatch, loadingProgress, manualExportButton, modeAnnualButton,
          modeDailyButton, modeMonthlyButton, modeWeeklyButton, nextMonthButton, pickDateButton,
          planningExportsEmptyText, planningExportsRecycler, planningExportsTitleText,
          planningFilterCounterText, planningFiltersPanel, planningRowsRecycler,
          planningRunsEmptyText, planningRunsRecycler, planningRunsTitleText, planningScrollView,
          planningTitleText, prevMonthButton, refreshLayout, resourceFilterAllButton,
          resourceFilterContainer, resourceFilterNoneButton, resourceHeaderText, retryButton,
          stickyResourceHeaderText, stickyTimelineHeaderContainer, stickyTimelineHeaderRow,
          timelineHeaderContainer, timelineHeaderRow, todayButton, toggleFiltersButton, topBar,
          viewModeGroup);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message; it throws Resources.NotFoundException instead if
    // the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of bind and inflate need no try block. The message carries the
    // resource name, for example one ending in id/retryButton when that view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
