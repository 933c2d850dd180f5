/*
 * Builds one object that holds a typed reference to every view of the activity_installations
 * layout, so callers read fields instead of repeating view lookups. Control runs from either
 * inflate overload into bind, which checks for each required id under the root in a fixed order.
 * Only when all 54 are found does bind call the private constructor, which stores them in final
 * fields. If any id is absent, bind stops at the first one and throws a NullPointerException that
 * names it. After construction the object never changes, and getRoot hands back the root view that
 * bind received.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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

public final class ActivityInstallationsBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. It is typed CoordinatorLayout because bind casts
   * the view it is given to that class before passing it to the constructor.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Public fields follow the same name order that bind uses for its lookups, so a field added here
   * also needs a lookup step, a constructor parameter and an assignment in the same position.
   */
  @NonNull
  public final LinearLayout contentRow;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout errorRow;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView filterCounterText;

  @NonNull
  public final Spinner filterModeSpinner;

  @NonNull
  public final Spinner filterValueSpinner;

  /**
   * Only the RecyclerView object is held here. This class sets no adapter or layout manager, so
   * the code that uses the binding must attach them before any rows appear.
   */
  @NonNull
  public final RecyclerView installationRecycler;

  @NonNull
  public final LinearLayout listPane;

  @NonNull
  public final LinearProgressIndicator loadingIndicator;

  /**
   * Declared as plain View rather than a concrete widget, so the lookup in bind accepts a view of
   * any class carrying this id.
   */
  @NonNull
  public final View paneDivider;

  @NonNull
  public final MaterialButton refreshListButton;

  @NonNull
  public final Spinner reportCategorySpinner;

  @NonNull
  public final Spinner reportCitySpinner;

  @NonNull
  public final TextView reportCounterText;

  @NonNull
  public final LinearLayout reportFiltersContainer;

  @NonNull
  public final MaterialButton reportFiltersToggleButton;

  @NonNull
  public final LinearLayout reportHeaderRow;

  @NonNull
  public final Spinner reportInstallationSpinner;

  @NonNull
  public final MaterialButton reportNextYearButton;

  @NonNull
  public final LinearLayout reportPane;

  @NonNull
  public final MaterialButton reportPrevYearButton;

  @NonNull
  public final RecyclerView reportRecycler;

  @NonNull
  public final MaterialButton reportRefreshButton;

  @NonNull
  public final Spinner reportSectorSpinner;

  @NonNull
  public final Spinner reportSortSpinner;

  @NonNull
  public final MaterialButton reportTechnicalDataButton;

  @NonNull
  public final Spinner reportTechnicianSpinner;

  @NonNull
  public final TextView reportTitleText;

  @NonNull
  public final LinearLayout reportYearRow;

  @NonNull
  public final TextView reportYearText;

  @NonNull
  public final TextView reportsEmptyText;

  @NonNull
  public final MaterialButton retryButton;

  /**
   * Typed FrameLayout, so bind requires the view with this id to be a FrameLayout or a subclass of
   * it. Otherwise the cast at lookup fails.
   */
  @NonNull
  public final FrameLayout rightPane;

  @NonNull
  public final TextView saveStateText;

  /**
   * Held as EditText, so text-related calls made through this field need no cast by the caller.
   */
  @NonNull
  public final EditText searchInput;

  @NonNull
  public final MaterialButton sheetBackButton;

  @NonNull
  public final LinearLayout sheetContent;

  @NonNull
  public final FrameLayout sheetEditorHost;

  @NonNull
  public final LinearLayout sheetPane;

  @NonNull
  public final TextView sheetPlaceholderText;

  @NonNull
  public final MaterialButton sheetSaveButton;

  @NonNull
  public final TextView sheetTitleText;

  @NonNull
  public final Spinner sortSpinner;

  @NonNull
  public final MaterialButton tabAllReportsButton;

  @NonNull
  public final MaterialButton tabInterventionButton;

  @NonNull
  public final MaterialButton tabIsolatedButton;

  @NonNull
  public final MaterialButton tabMaintenanceButton;

  @NonNull
  public final MaterialButton tabMaterialsButton;

  @NonNull
  public final LinearLayout tabRow;

  @NonNull
  public final MaterialButton tabSafetyStudyButton;

  @NonNull
  public final HorizontalScrollView tabScroll;

  @NonNull
  public final MaterialButton tabSheetButton;

  @NonNull
  public final MaterialButton tabWorkOrderButton;

  /**
   * Private, so bind is the only caller, and it passes views it has already found to be non-null.
   * The parameter order matches the field order and the argument order in bind. Swapping two
   * arguments of the same type, such as two Spinners, would still compile but would wire each
   * field to the other view.
   */
  private ActivityInstallationsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout contentRow, @NonNull TextView emptyText,
      @NonNull LinearLayout errorRow, @NonNull TextView errorText,
      @NonNull TextView filterCounterText, @NonNull Spinner filterModeSpinner,
      @NonNull Spinner filterValueSpinner, @NonNull RecyclerView installationRecycler,
      @NonNull LinearLayout listPane, @NonNull LinearProgressIndicator loadingIndicator,
      @NonNull View paneDivider, @NonNull MaterialButton refreshListButton,
      @NonNull Spinner reportCategorySpinner, @NonNull Spinner reportCitySpinner,
      @NonNull TextView reportCounterText, @NonNull LinearLayout reportFiltersContainer,
      @NonNull MaterialButton reportFiltersToggleButton, @NonNull LinearLayout reportHeaderRow,
      @NonNull Spinner reportInstallationSpinner, @NonNull MaterialButton reportNextYearButton,
      @NonNull LinearLayout reportPane, @NonNull MaterialButton reportPrevYearButton,
      @NonNull RecyclerView reportRecycler, @NonNull MaterialButton reportRefreshButton,
      @NonNull Spinner reportSectorSpinner, @NonNull Spinner reportSortSpinner,
      @NonNull MaterialButton reportTechnicalDataButton, @NonNull Spinner reportTechnicianSpinner,
      @NonNull TextView reportTitleText, @NonNull LinearLayout reportYearRow,
      @NonNull TextView reportYearText, @NonNull TextView reportsEmptyText,
      @NonNull MaterialButton retryButton, @NonNull FrameLayout rightPane,
      @NonNull TextView saveStateText, @NonNull EditText searchInput,
      @NonNull MaterialButton sheetBackButton, @NonNull LinearLayout sheetContent,
      @NonNull FrameLayout sheetEditorHost, @NonNull LinearLayout sheetPane,
      @NonNull TextView sheetPlaceholderText, @NonNull MaterialButton sheetSaveButton,
      @NonNull TextView sheetTitleText, @NonNull Spinner sortSpinner,
      @NonNull MaterialButton tabAllReportsButton, @NonNull MaterialButton tabInterventionButton,
      @NonNull MaterialButton tabIsolatedButton, @NonNull MaterialButton tabMaintenanceButton,
      @NonNull MaterialButton tabMaterialsButton, @NonNull LinearLayout tabRow,
      @NonNull MaterialButton tabSafetyStudyButton, @NonNull HorizontalScrollView tabScroll,
      @NonNull MaterialButton tabSheetButton, @NonNull MaterialButton tabWorkOrderButton) {
    // Plain assignments with no null checks. The checks have already happened in bind, and this
    // order must keep matching the parameter list.
    this.rootView = rootView;
    this.contentRow = contentRow;
    this.emptyText = emptyText;
    this.errorRow = errorRow;
    this.errorText = errorText;
    this.filterCounterText = filterCounterText;
    this.filterModeSpinner = filterModeSpinner;
    this.filterValueSpinner = filterValueSpinner;
    this.installationRecycler = installationRecycler;
    this.listPane = listPane;
    this.loadingIndicator = loadingIndicator;
    this.paneDivider = paneDivider;
    this.refreshListButton = refreshListButton;
    this.reportCategorySpinner = reportCategorySpinner;
    this.reportCitySpinner = reportCitySpinner;
    this.reportCounterText = reportCounterText;
    this.reportFiltersContainer = reportFiltersContainer;
    this.reportFiltersToggleButton = reportFiltersToggleButton;
    this.reportHeaderRow = reportHeaderRow;
    this.reportInstallationSpinner = reportInstallationSpinner;
    this.reportNextYearButton = reportNextYearButton;
    this.reportPane = reportPane;
    this.reportPrevYearButton = reportPrevYearButton;
    this.reportRecycler = reportRecycler;
    this.reportRefreshButton = reportRefreshButton;
    this.reportSectorSpinner = reportSectorSpinner;
    this.reportSortSpinner = reportSortSpinner;
    this.reportTechnicalDataButton = reportTechnicalDataButton;
    this.reportTechnicianSpinner = reportTechnicianSpinner;
    this.reportTitleText = reportTitleText;
    this.reportYearRow = reportYearRow;
    this.reportYearText = reportYearText;
    this.reportsEmptyText = reportsEmptyText;
    this.retryButton = retryButton;
    this.rightPane = rightPane;
    this.saveStateText = saveStateText;
    this.searchInput = searchInput;
    this.sheetBackButton = sheetBackButton;
    this.sheetContent = sheetContent;
    this.sheetEditorHost = sheetEditorHost;
    this.sheetPane = sheetPane;
    this.sheetPlaceholderText = sheetPlaceholderText;
    this.sheetSaveButton = sheetSaveButton;
    this.sheetTitleText = sheetTitleText;
    this.sortSpinner = sortSpinner;
    this.tabAllReportsButton = tabAllReportsButton;
    this.tabInterventionButton = tabInterventionButton;
    this.tabIsolatedButton = tabIsolatedButton;
    this.tabMaintenanceButton = tabMaintenanceButton;
    this.tabMaterialsButton = tabMaterialsButton;
    this.tabRow = tabRow;
    this.tabSafetyStudyButton = tabSafetyStudyButton;
    this.tabScroll = tabScroll;
    this.tabSheetButton = tabSheetButton;
    this.tabWorkOrderButton = tabWorkOrderButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same view object that was passed to bind, cast to CoordinatorLayout. A caller
    // can hand it to something such as an activity's setContentView, and every field then points
    // into that on-screen tree.
    return rootView;
  }

  @NonNull
  public static ActivityInstallationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the layout is inflated standalone with nothing attached.
    // Its root layout parameters are not resolved against any parent, and the caller decides where
    // the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller asked to attach. This is
    // because LayoutInflater.inflate with attach true returns the parent, not the layout root. The
    // manual addView below keeps root as the layout's own top view, which bind and the
    // CoordinatorLayout cast need.
    View root = inflater.inflate(R.layout.activity_installations, parent, false);
    // Attaching needs a non-null parent: with attachToParent true and parent null, the addView
    // call throws NullPointerException before bind runs. With attachToParent false, parent is used
    // only when inflating the root.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing view throws only after the root may
    // already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityInstallationsBinding bind(@NonNull View rootView) {
    // Holds the id being checked at each step. It is declared outside the labeled block so that,
    // after a break, the code below can still read which id failed.
    int id;
    // Labeled block used as an early exit. Any failed lookup breaks out past the return at the end
    // of the block and lands on the throw below, so reaching the return means all 54 lookups
    // succeeded.
    missingId: {
      id = R.id.contentRow;
      // ViewBindings.findChildViewById looks for the id among the views under rootView and returns
      // null when none has it. Assigning the result to a typed local adds a cast. So a view that
      // has the right id but the wrong class fails with ClassCastException instead of reaching the
      // missing-id message.
      LinearLayout contentRow = ViewBindings.findChildViewById(rootView, id);
      if (contentRow == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.errorRow;
      LinearLayout errorRow = ViewBindings.findChildViewById(rootView, id);
      if (errorRow == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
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

      // The checks run in a fixed order, sorted by name with capitals before lowercase, which is
      // why reportYearText comes before reportsEmptyText. That order decides which id the error
      // names when several views are absent, because only the first missing one is reported.
      id = R.id.installationRecycler;
      RecyclerView installationRecycler = ViewBindings.findChildViewById(rootView, id);
      if (installationRecycler == null) {
        break missingId;
      }

      id = R.id.listPane;
      LinearLayout listPane = ViewBindings.findChildViewById(rootView, id);
      if (listPane == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      LinearProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // Because paneDivider is a plain View, this step fails only when no view under the root has
      // the id. The view's class is never the cause.
      id = R.id.paneDivider;
      View paneDivider = ViewBindings.findChildViewById(rootView, id);
      if (paneDivider == null) {
        break missingId;
      }

      id = R.id.refreshListButton;
      MaterialButton refreshListButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshListButton == null) {
        break missingId;
      }

      id = R.id.reportCategorySpinner;
      Spinner reportCategorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (reportCategorySpinner == null) {
        break missingId;
      }

      id = R.id.reportCitySpinner;
      Spinner reportCitySpinner = ViewBindings.findChildViewById(rootView, id);
      if (reportCitySpinner == null) {
        break missingId;
      }

      id = R.id.reportCounterText;
      TextView reportCounterText = ViewBindings.findChildViewById(rootView, id);
      if (reportCounterText == null) {
        break missingId;
      }

      id = R.id.reportFiltersContainer;
      LinearLayout reportFiltersContainer = ViewBindings.findChildViewById(rootView, id);
      if (reportFiltersContainer == null) {
        break missingId;
      }

      id = R.id.reportFiltersToggleButton;
      MaterialButton reportFiltersToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (reportFiltersToggleButton == null) {
        break missingId;
      }

      id = R.id.reportHeaderRow;
      LinearLayout reportHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (reportHeaderRow == null) {
        break missingId;
      }

      id = R.id.reportInstallationSpinner;
      Spinner reportInstallationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (reportInstallationSpinner == null) {
        break missingId;
      }

      id = R.id.reportNextYearButton;
      MaterialButton reportNextYearButton = ViewBindings.findChildViewById(rootView, id);
      if (reportNextYearButton == null) {
        break missingId;
      }

      // If two views under the root share an id, the search stops at the first match it finds.
      // Only that view is bound, and the other is never seen here.
      id = R.id.reportPane;
      LinearLayout reportPane = ViewBindings.findChildViewById(rootView, id);
      if (reportPane == null) {
        break missingId;
      }

      id = R.id.reportPrevYearButton;
      MaterialButton reportPrevYearButton = ViewBindings.findChildViewById(rootView, id);
      if (reportPrevYearButton == null) {
        break missingId;
      }

      id = R.id.reportRecycler;
      RecyclerView reportRecycler = ViewBindings.findChildViewById(rootView, id);
      if (reportRecycler == null) {
        break missingId;
      }

      id = R.id.reportRefreshButton;
      MaterialButton reportRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (reportRefreshButton == null) {
        break missingId;
      }

      id = R.id.reportSectorSpinner;
      Spinner reportSectorSpinner = ViewBindings.findChildViewById(rootView, id);
      if (reportSectorSpinner == null) {
        break missingId;
      }

      id = R.id.reportSortSpinner;
      Spinner reportSortSpinner = ViewBindings.findChildViewById(rootView, id);
      if (reportSortSpinner == null) {
        break missingId;
      }

      id = R.id.reportTechnicalDataButton;
      MaterialButton reportTechnicalDataButton = ViewBindings.findChildViewById(rootView, id);
      if (reportTechnicalDataButton == null) {
        break missingId;
      }

      id = R.id.reportTechnicianSpinner;
      Spinner reportTechnicianSpinner = ViewBindings.findChildViewById(rootView, id);
      if (reportTechnicianSpinner == null) {
        break missingId;
      }

      id = R.id.reportTitleText;
      TextView reportTitleText = ViewBindings.findChildViewById(rootView, id);
      if (reportTitleText == null) {
        break missingId;
      }

      id = R.id.reportYearRow;
      LinearLayout reportYearRow = ViewBindings.findChildViewById(rootView, id);
      if (reportYearRow == null) {
        break missingId;
      }

      id = R.id.reportYearText;
      TextView reportYearText = ViewBindings.findChildViewById(rootView, id);
      if (reportYearText == null) {
        break missingId;
      }

      id = R.id.reportsEmptyText;
      TextView reportsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (reportsEmptyText == null) {
        break missingId;
      }

      // Worked case: if the layout lacks only retryButton, the 32 earlier checks pass. Here id is
      // set to R.id.retryButton and the lookup returns null. The break then skips the remaining 21
      // checks and the constructor call, so the thrown message names retryButton.
      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.rightPane;
      FrameLayout rightPane = ViewBindings.findChildViewById(rootView, id);
      if (rightPane == null) {
        break missingId;
      }

      id = R.id.saveStateText;
      TextView saveStateText = ViewBindings.findChildViewById(rootView, id);
      if (saveStateText == null) {
        break missingId;
      }

      // The local's EditText type adds a cast. A view with this id that is not an EditText fails
      // with ClassCastException rather than with the missing-id message.
      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.sheetBackButton;
      MaterialButton sheetBackButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetBackButton == null) {
        break missingId;
      }

      id = R.id.sheetContent;
      LinearLayout sheetContent = ViewBindings.findChildViewById(rootView, id);
      if (sheetContent == null) {
        break missingId;
      }

      id = R.id.sheetEditorHost;
      FrameLayout sheetEditorHost = ViewBindings.findChildViewById(rootView, id);
      if (sheetEditorHost == null) {
        break missingId;
      }

      id = R.id.sheetPane;
      LinearLayout sheetPane = ViewBindings.findChildViewById(rootView, id);
      if (sheetPane == null) {
        break missingId;
      }

      id = R.id.sheetPlaceholderText;
      TextView sheetPlaceholderText = ViewBindings.findChildViewById(rootView, id);
      if (sheetPlaceholderText == null) {
        break missingId;
      }

      id = R.id.sheetSaveButton;
      MaterialButton sheetSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetSaveButton == null) {
        break missingId;
      }

      id = R.id.sheetTitleText;
      TextView sheetTitleText = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitleText == null) {
        break missingId;
      }

      id = R.id.sortSpinner;
      Spinner sortSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sortSpinner == null) {
        break missingId;
      }

      id = R.id.tabAllReportsButton;
      MaterialButton tabAllReportsButton = ViewBindings.findChildViewById(rootView, id);
      if (tabAllReportsButton == null) {
        break missingId;
      }

      id = R.id.tabInterventionButton;
      MaterialButton tabInterventionButton = ViewBindings.findChildViewById(rootView, id);
      if (tabInterventionButton == null) {
        break missingId;
      }

      id = R.id.tabIsolatedButton;
      MaterialButton tabIsolatedButton = ViewBindings.findChildViewById(rootView, id);
      if (tabIsolatedButton == null) {
        break missingId;
      }

      id = R.id.tabMaintenanceButton;
      MaterialButton tabMaintenanceButton = ViewBindings.findChildViewById(rootView, id);
      if (tabMaintenanceButton == null) {
        break missingId;
      }

      id = R.id.tabMaterialsButton;
      MaterialButton tabMaterialsButton = ViewBindings.findChildViewById(rootView, id);
      if (tabMaterialsButton == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      id = R.id.tabSafetyStudyButton;
      MaterialButton tabSafetyStudyButton = ViewBindings.findChildViewById(rootView, id);
      if (tabSafetyStudyButton == null) {
        break missingId;
      }

      // Typed HorizontalScrollView, so the view with this id must be that class or a subclass of
      // it for the cast on assignment to succeed.
      id = R.id.tabScroll;
      HorizontalScrollView tabScroll = ViewBindings.findChildViewById(rootView, id);
      if (tabScroll == null) {
        break missingId;
      }

      id = R.id.tabSheetButton;
      MaterialButton tabSheetButton = ViewBindings.findChildViewById(rootView, id);
      if (tabSheetButton == null) {
        break missingId;
      }

      // Last of the 54 checks. Passing it means every local is non-null, which matches the
      // @NonNull contract on the constructor and the fields.
      id = R.id.tabWorkOrderButton;
      MaterialButton tabWorkOrderButton = ViewBindings.findChildViewById(rootView, id);
      if (tabWorkOrderButton == null) {
        break missingId;
      }

      // Casts the root itself to CoordinatorLayout only here, after all child checks. A root of
      // another class therefore passes every lookup and then fails with ClassCastException, not
      // with the missing-id exception below.
      return new ActivityInstallationsBinding((CoordinatorLayout) rootView, contentRow, emptyText,
          errorRow, errorText, filterCounterText, filterModeSpinner, filterValueSpinner,
          installationRecycler, listPane, loadingIndicator, paneDivider, refreshListButton,
          reportCategorySpinner, reportCitySpinner, reportCounterText, reportFiltersContainer,
          reportFiltersToggleButton, reportHeaderRow, reportInstallationSpinner, reportNextYearButton,
          reportPane, reportPrevYearButton, reportRecycler, reportRefreshButton, reportSectorSpinner,
          reportSortSpinner, reportTechnicalDataButton, reportTechnicianSpinner, reportTitleText,
          reportYearRow, reportYearText, reportsEmptyText, retryButton, rightPane, saveStateText,
          searchInput, sheetBackButton, sheetContent, sheetEditorHost, sheetPane,
          sheetPlaceholderText, sheetSaveButton, sheetTitleText, sortSpinner, tabAllReportsButton,
          tabInterventionButton, tabIsolatedButton, tabMaintenanceButton, tabMaterialsButton, tabRow,
          tabSafetyStudyButton, tabScroll, tabSheetButton, tabWorkOrderButton);
    }
    // Reached only after a break. getResourceName turns the numeric id into its package-qualified
    // name, of the form package:id/retryButton, so the message shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException rather than returning null, so callers of bind or inflate never
    // receive a partly filled binding. For the retryButton case above the message reads "Missing
    // required view with ID: " followed by that qualified name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
