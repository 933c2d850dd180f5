/*
 * Gives typed access to the views of the activity_admin_roles layout, so screen code can read and
 * set role-permission checkboxes, buttons, the role spinner and the technician lists without its
 * own id lookups. Control enters through one of the inflate overloads, which inflate the layout
 * and pass its root to bind, or directly through bind when a view tree already exists. bind
 * resolves every required child by id and either builds the binding through the private
 * constructor or throws, naming the first id it could not find. Every field is final and set once,
 * so one binding instance always describes exactly one view tree, and getRoot returns the view
 * handed to bind.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.solbevan.mobile.R;

/**
 * Implements ViewBinding so that code working with any binding can get the root view through
 * getRoot. Every public field is final and non-null because the only way to build an instance is
 * bind, which refuses to construct one while any required view is absent.
 */
public final class ActivityAdminRolesBinding implements ViewBinding {
  /**
   * The outermost view of the layout, typed as ConstraintLayout because bind casts the view it
   * receives to that class; getRoot returns it unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The admin-prefixed checkboxes are each bound to the R.id entry of the same name, and each is
   * required: a layout lacking any of them makes bind throw rather than leave the field null.
   */
  @NonNull
  public final MaterialCheckBox adminGlobalStatsSwitch;

  @NonNull
  public final MaterialCheckBox adminIdeaBoxSwitch;

  @NonNull
  public final MaterialCheckBox adminLeaveRequestSwitch;

  @NonNull
  public final MaterialCheckBox adminMaintenanceSwitch;

  @NonNull
  public final MaterialCheckBox adminPendingRequestsSwitch;

  @NonNull
  public final MaterialCheckBox adminPlanningSwitch;

  @NonNull
  public final MaterialCheckBox adminUpcomingUpdatesSwitch;

  @NonNull
  public final MaterialCheckBox aiAccessSwitch;

  @NonNull
  public final MaterialCheckBox autoApproveSwitch;

  /**
   * Buttons are typed as MaterialButton, so the view found under this id must be that class or a
   * subclass, or bind fails with a cast error rather than the missing-view error.
   */
  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialCheckBox createInstallationSwitch;

  @NonNull
  public final MaterialButton createRoleButton;

  /**
   * Typed as TextInputEditText, the editable field inside a Material text input, rather than its
   * surrounding layout; text is read from this view directly.
   */
  @NonNull
  public final TextInputEditText createRoleInput;

  /**
   * Bound under the id exactly as spelled here; renaming the field alone breaks nothing, but
   * renaming the id in the layout requires the matching R.id change used in bind.
   */
  @NonNull
  public final MaterialCheckBox editAccesBatimentSwitch;

  @NonNull
  public final MaterialCheckBox editAccessInfoSwitch;

  @NonNull
  public final MaterialCheckBox editAddressSwitch;

  @NonNull
  public final MaterialCheckBox editCitySwitch;

  @NonNull
  public final MaterialCheckBox editCodeSwitch;

  @NonNull
  public final MaterialCheckBox editDigicodeSwitch;

  @NonNull
  public final MaterialCheckBox editInstallationInterventionSwitch;

  @NonNull
  public final MaterialCheckBox editInstallationMaintenanceSwitch;

  @NonNull
  public final MaterialCheckBox editInstallationTechnicalSwitch;

  @NonNull
  public final MaterialCheckBox editNameSwitch;

  @NonNull
  public final MaterialCheckBox editObservationPdaSwitch;

  @NonNull
  public final MaterialCheckBox editPersonalNoteSwitch;

  @NonNull
  public final MaterialCheckBox editPostalCodeSwitch;

  @NonNull
  public final MaterialCheckBox editSectorSwitch;

  /**
   * Typed as plain TextView, so any TextView subclass placed under this id in the layout also
   * satisfies the lookup in bind.
   */
  @NonNull
  public final TextView headerText;

  @NonNull
  public final MaterialCheckBox ideaBoxManageConfigSwitch;

  @NonNull
  public final MaterialCheckBox ideaBoxReviewIdeasSwitch;

  @NonNull
  public final MaterialCheckBox leaveRequestManageConfigSwitch;

  @NonNull
  public final MaterialCheckBox leaveRequestReviewVehicleSwitch;

  @NonNull
  public final MaterialCheckBox maintenanceManageConfigSwitch;

  @NonNull
  public final MaterialCheckBox maintenanceManageTechniciansSwitch;

  @NonNull
  public final MaterialCheckBox maintenanceRunNowSwitch;

  @NonNull
  public final MaterialCheckBox maintenanceSyncBinsaSwitch;

  @NonNull
  public final MaterialCheckBox maintenanceViewRunsSwitch;

  @NonNull
  public final MaterialCheckBox manualAddRemoveRowsSwitch;

  /**
   * Only the container itself is bound; any rows added to it later are not referenced by this
   * class and must be reached through the container's own children.
   */
  @NonNull
  public final LinearLayout manualAllowedTechniciansContainer;

  /**
   * Held alongside the container it accompanies; this class sets no visibility, so whatever
   * toggles between the container and this text lives in the code using the binding.
   */
  @NonNull
  public final TextView manualAllowedTechniciansEmptyText;

  @NonNull
  public final TextView manualAllowedTechniciansHint;

  @NonNull
  public final TextView manualAllowedTechniciansLabel;

  @NonNull
  public final MaterialCheckBox manualEditActiveSwitch;

  @NonNull
  public final MaterialCheckBox manualEditEmailAddressSwitch;

  @NonNull
  public final MaterialCheckBox manualEditEmailSwitch;

  @NonNull
  public final MaterialCheckBox manualEditExcelSwitch;

  @NonNull
  public final MaterialCheckBox manualEditPdfSwitch;

  @NonNull
  public final MaterialCheckBox manualEditSortSwitch;

  @NonNull
  public final MaterialCheckBox manualEditTechnicianSwitch;

  @NonNull
  public final MaterialButton reloadRolesButton;

  @NonNull
  public final TextView rolePermissionsScopeHintText;

  /**
   * A framework Spinner rather than a Material component; its adapter and selection are not set
   * here, so it starts with whatever the layout declares.
   */
  @NonNull
  public final Spinner roleSpinner;

  @NonNull
  public final MaterialButton saveRolePermissionsButton;

  @NonNull
  public final TextView selectedRoleText;

  /**
   * A second technician container, separate from the manual one above, so the two lists can be
   * filled and shown independently.
   */
  @NonNull
  public final LinearLayout statisticsAllowedTechniciansContainer;

  @NonNull
  public final TextView statisticsAllowedTechniciansEmptyText;

  @NonNull
  public final TextView statisticsTechniciansLabel;

  /**
   * The bar holding the header and back button in the layout; it is kept as a field so callers can
   * reach the bar as a whole, for example to adjust its padding.
   */
  @NonNull
  public final LinearLayout topBar;

  /**
   * Private so bind is the only way in; bind has already checked every argument for null, so the
   * constructor only stores them. Many parameters share a type, so arguments passed in the wrong
   * order would compile and silently bind the wrong views.
   */
  private ActivityAdminRolesBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCheckBox adminGlobalStatsSwitch,
      @NonNull MaterialCheckBox adminIdeaBoxSwitch, @NonNull MaterialCheckBox adminLeaveRequestSwitch,
      @NonNull MaterialCheckBox adminMaintenanceSwitch,
      @NonNull MaterialCheckBox adminPendingRequestsSwitch,
      @NonNull MaterialCheckBox adminPlanningSwitch,
      @NonNull MaterialCheckBox adminUpcomingUpdatesSwitch, @NonNull MaterialCheckBox aiAccessSwitch,
      @NonNull MaterialCheckBox autoApproveSwitch, @NonNull MaterialButton backButton,
      @NonNull MaterialCheckBox createInstallationSwitch,
      @NonNull MaterialButton createRoleButton, @NonNull TextInputEditText createRoleInput,
      @NonNull MaterialCheckBox editAccesBatimentSwitch,
      @NonNull MaterialCheckBox editAccessInfoSwitch, @NonNull MaterialCheckBox editAddressSwitch,
      @NonNull MaterialCheckBox editCitySwitch, @NonNull MaterialCheckBox editCodeSwitch,
      @NonNull MaterialCheckBox editDigicodeSwitch,
      @NonNull MaterialCheckBox editInstallationInterventionSwitch,
      @NonNull MaterialCheckBox editInstallationMaintenanceSwitch,
      @NonNull MaterialCheckBox editInstallationTechnicalSwitch,
      @NonNull MaterialCheckBox editNameSwitch, @NonNull MaterialCheckBox editObservationPdaSwitch,
      @NonNull MaterialCheckBox editPersonalNoteSwitch,
      @NonNull MaterialCheckBox editPostalCodeSwitch, @NonNull MaterialCheckBox editSectorSwitch,
      @NonNull TextView headerText, @NonNull MaterialCheckBox ideaBoxManageConfigSwitch,
      @NonNull MaterialCheckBox ideaBoxReviewIdeasSwitch,
      @NonNull MaterialCheckBox leaveRequestManageConfigSwitch,
      @NonNull MaterialCheckBox leaveRequestReviewVehicleSwitch,
      @NonNull MaterialCheckBox maintenanceManageConfigSwitch,
      @NonNull MaterialCheckBox maintenanceManageTechniciansSwitch,
      @NonNull MaterialCheckBox maintenanceRunNowSwitch,
      @NonNull MaterialCheckBox maintenanceSyncBinsaSwitch,
      @NonNull MaterialCheckBox maintenanceViewRunsSwitch,
      @NonNull MaterialCheckBox manualAddRemoveRowsSwitch,
      @NonNull LinearLayout manualAllowedTechniciansContainer,
      @NonNull TextView manualAllowedTechniciansEmptyText,
      @NonNull TextView manualAllowedTechniciansHint,
      @NonNull TextView manualAllowedTechniciansLabel,
      @NonNull MaterialCheckBox manualEditActiveSwitch,
      @NonNull MaterialCheckBox manualEditEmailAddressSwitch,
      @NonNull MaterialCheckBox manualEditEmailSwitch,
      @NonNull MaterialCheckBox manualEditExcelSwitch, @NonNull MaterialCheckBox manualEditPdfSwitch,
      @NonNull MaterialCheckBox manualEditSortSwitch,
      @NonNull MaterialCheckBox manualEditTechnicianSwitch,
      @NonNull MaterialButton reloadRolesButton,
      @NonNull TextView rolePermissionsScopeHintText, @NonNull Spinner roleSpinner,
      @NonNull MaterialButton saveRolePermissionsButton, @NonNull TextView selectedRoleText,
      @NonNull LinearLayout statisticsAllowedTechniciansContainer,
      @NonNull TextView statisticsAllowedTechniciansEmptyText,
      @NonNull TextView statisticsTechniciansLabel, @NonNull LinearLayout topBar) {
    // Assignments follow the parameter order one to one, each field receiving the parameter of the
    // same name.
    this.rootView = rootView;
    this.adminGlobalStatsSwitch = adminGlobalStatsSwitch;
    this.adminIdeaBoxSwitch = adminIdeaBoxSwitch;
    this.adminLeaveRequestSwitch = adminLeaveRequestSwitch;
    this.adminMaintenanceSwitch = adminMaintenanceSwitch;
    this.adminPendingRequestsSwitch = adminPendingRequestsSwitch;
    this.adminPlanningSwitch = adminPlanningSwitch;
    this.adminUpcomingUpdatesSwitch = adminUpcomingUpdatesSwitch;
    this.aiAccessSwitch = aiAccessSwitch;
    this.autoApproveSwitch = autoApproveSwitch;
    this.backButton = backButton;
    this.createInstallationSwitch = createInstallationSwitch;
    this.createRoleButton = createRoleButton;
    this.createRoleInput = createRoleInput;
    this.editAccesBatimentSwitch = editAccesBatimentSwitch;
    this.editAccessInfoSwitch = editAccessInfoSwitch;
    this.editAddressSwitch = editAddressSwitch;
    this.editCitySwitch = editCitySwitch;
    this.editCodeSwitch = editCodeSwitch;
    this.editDigicodeSwitch = editDigicodeSwitch;
    this.editInstallationInterventionSwitch = editInstallationInterventionSwitch;
    this.editInstallationMaintenanceSwitch = editInstallationMaintenanceSwitch;
    this.editInstallationTechnicalSwitch = editInstallationTechnicalSwitch;
    this.editNameSwitch = editNameSwitch;
    this.editObservationPdaSwitch = editObservationPdaSwitch;
    this.editPersonalNoteSwitch = editPersonalNoteSwitch;
    this.editPostalCodeSwitch = editPostalCodeSwitch;
    this.editSectorSwitch = editSectorSwitch;
    this.headerText = headerText;
    this.ideaBoxManageConfigSwitch = ideaBoxManageConfigSwitch;
    this.ideaBoxReviewIdeasSwitch = ideaBoxReviewIdeasSwitch;
    this.leaveRequestManageConfigSwitch = leaveRequestManageConfigSwitch;
    this.leaveRequestReviewVehicleSwitch = leaveRequestReviewVehicleSwitch;
    this.maintenanceManageConfigSwitch = maintenanceManageConfigSwitch;
    this.maintenanceManageTechniciansSwitch = maintenanceManageTechniciansSwitch;
    this.maintenanceRunNowSwitch = maintenanceRunNowSwitch;
    this.maintenanceSyncBinsaSwitch = maintenanceSyncBinsaSwitch;
    this.maintenanceViewRunsSwitch = maintenanceViewRunsSwitch;
    this.manualAddRemoveRowsSwitch = manualAddRemoveRowsSwitch;
    this.manualAllowedTechniciansContainer = manualAllowedTechniciansContainer;
    this.manualAllowedTechniciansEmptyText = manualAllowedTechniciansEmptyText;
    this.manualAllowedTechniciansHint = manualAllowedTechniciansHint;
    this.manualAllowedTechniciansLabel = manualAllowedTechniciansLabel;
    this.manualEditActiveSwitch = manualEditActiveSwitch;
    this.manualEditEmailAddressSwitch = manualEditEmailAddressSwitch;
    this.manualEditEmailSwitch = manualEditEmailSwitch;
    this.manualEditExcelSwitch = manualEditExcelSwitch;
    this.manualEditPdfSwitch = manualEditPdfSwitch;
    this.manualEditSortSwitch = manualEditSortSwitch;
    this.manualEditTechnicianSwitch = manualEditTechnicianSwitch;
    this.reloadRolesButton = reloadRolesButton;
    this.rolePermissionsScopeHintText = rolePermissionsScopeHintText;
    this.roleSpinner = roleSpinner;
    this.saveRolePermissionsButton = saveRolePermissionsButton;
    this.selectedRoleText = selectedRoleText;
    this.statisticsAllowedTechniciansContainer = statisticsAllowedTechniciansContainer;
    this.statisticsAllowedTechniciansEmptyText = statisticsAllowedTechniciansEmptyText;
    this.statisticsTechniciansLabel = statisticsTechniciansLabel;
    this.topBar = topBar;
  }

  /**
   * Narrows the ViewBinding return type from View to ConstraintLayout, so callers get the concrete
   * root type without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with no parent the layout_ attributes of the root
   * element have no parent to build layout params from, so they take effect only once the caller
   * adds the root to a container.
   */
  @NonNull
  public static ActivityAdminRolesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, the root gets layout params generated by that parent even if
   * attachToParent is false, so it can be added later with the sizes the layout asked for.
   */
  @NonNull
  public static ActivityAdminRolesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment here; inflating with attachment on would return the
    // parent instead of the inflated root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.activity_admin_roles, parent, false);
    // Attaching requires a non-null parent; with attachToParent true and parent null, addView is
    // called on null and throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated root goes through the same checks as a view passed to bind directly, so
    // both entry points fail the same way on a layout that lacks a required view.
    return bind(root);
  }

  @NonNull
  public static ActivityAdminRolesBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its id.
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the constructor call and
    // landing on the throw below. Because id is updated before every lookup, it still holds the id
    // of the view that was not found: if adminGlobalStatsSwitch is present but adminIdeaBoxSwitch
    // is absent, id equals R.id.adminIdeaBoxSwitch when the break runs.
    missingId: {
      // The lookup order only decides which id is reported when several views are missing at once;
      // the earliest one in this sequence wins and the rest are never checked.
      id = R.id.adminGlobalStatsSwitch;
      // findChildViewById searches the descendants of rootView and returns null when none carries
      // the id. Its result is cast to the variable's declared type, so a view of the wrong class
      // under this id raises ClassCastException instead of taking the missing-view path.
      MaterialCheckBox adminGlobalStatsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminGlobalStatsSwitch == null) {
        break missingId;
      }

      id = R.id.adminIdeaBoxSwitch;
      MaterialCheckBox adminIdeaBoxSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminIdeaBoxSwitch == null) {
        break missingId;
      }

      id = R.id.adminLeaveRequestSwitch;
      MaterialCheckBox adminLeaveRequestSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminLeaveRequestSwitch == null) {
        break missingId;
      }

      id = R.id.adminMaintenanceSwitch;
      MaterialCheckBox adminMaintenanceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminMaintenanceSwitch == null) {
        break missingId;
      }

      id = R.id.adminPendingRequestsSwitch;
      MaterialCheckBox adminPendingRequestsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminPendingRequestsSwitch == null) {
        break missingId;
      }

      id = R.id.adminPlanningSwitch;
      MaterialCheckBox adminPlanningSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminPlanningSwitch == null) {
        break missingId;
      }

      id = R.id.adminUpcomingUpdatesSwitch;
      MaterialCheckBox adminUpcomingUpdatesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (adminUpcomingUpdatesSwitch == null) {
        break missingId;
      }

      id = R.id.aiAccessSwitch;
      MaterialCheckBox aiAccessSwitch = ViewBindings.findChildViewById(rootView, id);
      if (aiAccessSwitch == null) {
        break missingId;
      }

      id = R.id.autoApproveSwitch;
      MaterialCheckBox autoApproveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoApproveSwitch == null) {
        break missingId;
      }

      // The first non-checkbox lookup; a plain Button placed under backButton in the layout would
      // fail the cast to MaterialButton.
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.createInstallationSwitch;
      MaterialCheckBox createInstallationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (createInstallationSwitch == null) {
        break missingId;
      }

      id = R.id.createRoleButton;
      MaterialButton createRoleButton = ViewBindings.findChildViewById(rootView, id);
      if (createRoleButton == null) {
        break missingId;
      }

      // The cast here targets the inner text view, so the layout must put this id on the
      // TextInputEditText and not on an enclosing TextInputLayout.
      id = R.id.createRoleInput;
      TextInputEditText createRoleInput = ViewBindings.findChildViewById(rootView, id);
      if (createRoleInput == null) {
        break missingId;
      }

      id = R.id.editAccesBatimentSwitch;
      MaterialCheckBox editAccesBatimentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editAccesBatimentSwitch == null) {
        break missingId;
      }

      id = R.id.editAccessInfoSwitch;
      MaterialCheckBox editAccessInfoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editAccessInfoSwitch == null) {
        break missingId;
      }

      id = R.id.editAddressSwitch;
      MaterialCheckBox editAddressSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editAddressSwitch == null) {
        break missingId;
      }

      id = R.id.editCitySwitch;
      MaterialCheckBox editCitySwitch = ViewBindings.findChildViewById(rootView, id);
      if (editCitySwitch == null) {
        break missingId;
      }

      id = R.id.editCodeSwitch;
      MaterialCheckBox editCodeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editCodeSwitch == null) {
        break missingId;
      }

      id = R.id.editDigicodeSwitch;
      MaterialCheckBox editDigicodeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editDigicodeSwitch == null) {
        break missingId;
      }

      id = R.id.editInstallationInterventionSwitch;
      MaterialCheckBox editInstallationInterventionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editInstallationInterventionSwitch == null) {
        break missingId;
      }

      id = R.id.editInstallationMaintenanceSwitch;
      MaterialCheckBox editInstallationMaintenanceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editInstallationMaintenanceSwitch == null) {
        break missingId;
      }

      id = R.id.editInstallationTechnicalSwitch;
      MaterialCheckBox editInstallationTechnicalSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editInstallationTechnicalSwitch == null) {
        break missingId;
      }

      id = R.id.editNameSwitch;
      MaterialCheckBox editNameSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editNameSwitch == null) {
        break missingId;
      }

      id = R.id.editObservationPdaSwitch;
      MaterialCheckBox editObservationPdaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editObservationPdaSwitch == null) {
        break missingId;
      }

      id = R.id.editPersonalNoteSwitch;
      MaterialCheckBox editPersonalNoteSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editPersonalNoteSwitch == null) {
        break missingId;
      }

      id = R.id.editPostalCodeSwitch;
      MaterialCheckBox editPostalCodeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editPostalCodeSwitch == null) {
        break missingId;
      }

      id = R.id.editSectorSwitch;
      MaterialCheckBox editSectorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editSectorSwitch == null) {
        break missingId;
      }

      // Typed as TextView, which any subclass satisfies, so this lookup fails only if no view with
      // the id exists under the root.
      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.ideaBoxManageConfigSwitch;
      MaterialCheckBox ideaBoxManageConfigSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ideaBoxManageConfigSwitch == null) {
        break missingId;
      }

      id = R.id.ideaBoxReviewIdeasSwitch;
      MaterialCheckBox ideaBoxReviewIdeasSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ideaBoxReviewIdeasSwitch == null) {
        break missingId;
      }

      id = R.id.leaveRequestManageConfigSwitch;
      MaterialCheckBox leaveRequestManageConfigSwitch = ViewBindings.findChildViewById(rootView, id);
      if (leaveRequestManageConfigSwitch == null) {
        break missingId;
      }

      id = R.id.leaveRequestReviewVehicleSwitch;
      MaterialCheckBox leaveRequestReviewVehicleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (leaveRequestReviewVehicleSwitch == null) {
        break missingId;
      }

      id = R.id.maintenanceManageConfigSwitch;
      MaterialCheckBox maintenanceManageConfigSwitch = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceManageConfigSwitch == null) {
        break missingId;
      }

      id = R.id.maintenanceManageTechniciansSwitch;
      MaterialCheckBox maintenanceManageTechniciansSwitch = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceManageTechniciansSwitch == null) {
        break missingId;
      }

      id = R.id.maintenanceRunNowSwitch;
      MaterialCheckBox maintenanceRunNowSwitch = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceRunNowSwitch == null) {
        break missingId;
      }

      id = R.id.maintenanceSyncBinsaSwitch;
      MaterialCheckBox maintenanceSyncBinsaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceSyncBinsaSwitch == null) {
        break missingId;
      }

      id = R.id.maintenanceViewRunsSwitch;
      MaterialCheckBox maintenanceViewRunsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceViewRunsSwitch == null) {
        break missingId;
      }

      id = R.id.manualAddRemoveRowsSwitch;
      MaterialCheckBox manualAddRemoveRowsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualAddRemoveRowsSwitch == null) {
        break missingId;
      }

      // A container found here may have any number of children, including none; only its presence
      // is required, not its contents.
      id = R.id.manualAllowedTechniciansContainer;
      LinearLayout manualAllowedTechniciansContainer = ViewBindings.findChildViewById(rootView, id);
      if (manualAllowedTechniciansContainer == null) {
        break missingId;
      }

      id = R.id.manualAllowedTechniciansEmptyText;
      TextView manualAllowedTechniciansEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (manualAllowedTechniciansEmptyText == null) {
        break missingId;
      }

      id = R.id.manualAllowedTechniciansHint;
      TextView manualAllowedTechniciansHint = ViewBindings.findChildViewById(rootView, id);
      if (manualAllowedTechniciansHint == null) {
        break missingId;
      }

      id = R.id.manualAllowedTechniciansLabel;
      TextView manualAllowedTechniciansLabel = ViewBindings.findChildViewById(rootView, id);
      if (manualAllowedTechniciansLabel == null) {
        break missingId;
      }

      id = R.id.manualEditActiveSwitch;
      MaterialCheckBox manualEditActiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditActiveSwitch == null) {
        break missingId;
      }

      id = R.id.manualEditEmailAddressSwitch;
      MaterialCheckBox manualEditEmailAddressSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditEmailAddressSwitch == null) {
        break missingId;
      }

      id = R.id.manualEditEmailSwitch;
      MaterialCheckBox manualEditEmailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditEmailSwitch == null) {
        break missingId;
      }

      id = R.id.manualEditExcelSwitch;
      MaterialCheckBox manualEditExcelSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditExcelSwitch == null) {
        break missingId;
      }

      id = R.id.manualEditPdfSwitch;
      MaterialCheckBox manualEditPdfSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditPdfSwitch == null) {
        break missingId;
      }

      id = R.id.manualEditSortSwitch;
      MaterialCheckBox manualEditSortSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditSortSwitch == null) {
        break missingId;
      }

      id = R.id.manualEditTechnicianSwitch;
      MaterialCheckBox manualEditTechnicianSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manualEditTechnicianSwitch == null) {
        break missingId;
      }

      id = R.id.reloadRolesButton;
      MaterialButton reloadRolesButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadRolesButton == null) {
        break missingId;
      }

      id = R.id.rolePermissionsScopeHintText;
      TextView rolePermissionsScopeHintText = ViewBindings.findChildViewById(rootView, id);
      if (rolePermissionsScopeHintText == null) {
        break missingId;
      }

      // Any Spinner subclass under this id passes, including the AppCompat spinner that some
      // inflaters substitute for a plain Spinner tag.
      id = R.id.roleSpinner;
      Spinner roleSpinner = ViewBindings.findChildViewById(rootView, id);
      if (roleSpinner == null) {
        break missingId;
      }

      id = R.id.saveRolePermissionsButton;
      MaterialButton saveRolePermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (saveRolePermissionsButton == null) {
        break missingId;
      }

      id = R.id.selectedRoleText;
      TextView selectedRoleText = ViewBindings.findChildViewById(rootView, id);
      if (selectedRoleText == null) {
        break missingId;
      }

      id = R.id.statisticsAllowedTechniciansContainer;
      LinearLayout statisticsAllowedTechniciansContainer = ViewBindings.findChildViewById(rootView, id);
      if (statisticsAllowedTechniciansContainer == null) {
        break missingId;
      }

      id = R.id.statisticsAllowedTechniciansEmptyText;
      TextView statisticsAllowedTechniciansEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (statisticsAllowedTechniciansEmptyText == null) {
        break missingId;
      }

      id = R.id.statisticsTechniciansLabel;
      TextView statisticsTechniciansLabel = ViewBindings.findChildViewById(rootView, id);
      if (statisticsTechniciansLabel == null) {
        break missingId;
      }

      // The last lookup; reaching the line after its check means every required view was found, so
      // the constructor call below always receives non-null arguments.
      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast of rootView runs only after all lookups succeed, so a root that is not a
      // ConstraintLayout fails here with ClassCastException rather than the missing-view error.
      // The arguments must stay in constructor order, since same-typed neighbours can be swapped
      // without any compile error.
      return new ActivityAdminRolesBinding((ConstraintLayout) rootView, adminGlobalStatsSwitch,
          adminIdeaBoxSwitch, adminLeaveRequestSwitch, adminMaintenanceSwitch,
          adminPendingRequestsSwitch, adminPlanningSwitch, adminUpcomingUpdatesSwitch,
          aiAccessSwitch, autoApproveSwitch, backButton, createInstallationSwitch, createRoleButton,
          createRoleInput, editAccesBatimentSwitch, editAccessInfoSwitch, editAddressSwitch,
          editCitySwitch, editCodeSwitch, editDigicodeSwitch, editInstallationInterventionSwitch,
          editInstallationMaintenanceSwitch, editInstallationTechnicalSwitch, editNameSwitch,
          editObservationPdaSwitch, editPersonalNoteSwitch, editPostalCodeSwitch, editSectorSwitch,
          headerText, ideaBoxManageConfigSwitch, ideaBoxReviewIdeasSwitch,
          leaveRequestManageConfigSwitch, leaveRequestReviewVehicleSwitch,
          maintenanceManageConfigSwitch, maintenanceManageTechniciansSwitch,
          maintenanceRunNowSwitch, maintenanceSyncBinsaSwitch, maintenanceViewRunsSwitch,
          manualAddRemoveRowsSwitch, manualAllowedTechniciansContainer,
          manualAllowedTechniciansEmptyText, manualAllowedTechniciansHint,
          manualAllowedTechniciansLabel, manualEditActiveSwitch, manualEditEmailAddressSwitch,
          manualEditEmailSwitch, manualEditExcelSwitch, manualEditPdfSwitch, manualEditSortSwitch,
          manualEditTechnicianSwitch, reloadRolesButton, rolePermissionsScopeHintText, roleSpinner,
          saveRolePermissionsButton, selectedRoleText, statisticsAllowedTechniciansContainer,
          statisticsAllowedTechniciansEmptyText, statisticsTechniciansLabel, topBar);
    }
    // Reached only through a break, with id naming the absent view; getResourceName turns it into
    // the package:type/entry form so the message names the view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException carrying the resolved name, so a layout missing, for
    // instance, topBar fails at binding time with that name instead of later at the first use of
    // the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
