/*
 * Wraps the inflated admin user-permissions screen so callers reach each view through a typed
 * public field instead of calling findViewById themselves. Both inflate overloads end in bind. It
 * looks up every required child of the root by resource ID, stops at the first lookup that returns
 * null and throws, and otherwise hands all views to the private constructor in one positional
 * call. Once built, the object holds only final references and never changes. Callers must display
 * the view from getRoot(), since every field points at a view found beneath that same root.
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
import com.solbevan.mobile.R;

/**
 * Implements ViewBinding so generic code can ask for the root through getRoot(). The class is
 * final and its constructor is private, so the static inflate and bind methods are the only ways
 * to get an instance. Each of them runs the full set of lookups in bind before anything is
 * returned.
 */
public final class ActivityAdminUserPermissionsBinding implements ViewBinding {
    /**
     * Root of the inflated layout, kept private and exposed only through getRoot(). It is the same
     * object that was passed to bind, cast to ConstraintLayout there.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Like the other ...Switch fields, this one is typed MaterialCheckBox, so code that reads or
     * sets it uses the checkbox API such as isChecked and setChecked. Each of these fields is
     * non-null once the object exists, because bind throws before construction if any lookup
     * fails.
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
     * A plain MaterialButton. This class attaches no listener to it, so whatever it does on click
     * is set by the code that holds the binding.
     */
    @NonNull
    public final MaterialButton backButton;

    @NonNull
    public final MaterialCheckBox createInstallationSwitch;

    /**
     * This field and the R.id constant it is read from in bind share this exact spelling. Renaming
     * the ID in the layout means changing the R.id reference in bind and this field together, or
     * the lookup no longer compiles.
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
     * Header label. Like the other TextView fields it is required, so a layout without this ID
     * makes bind throw even though the view only displays text.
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
     * Bound only as a LinearLayout. bind checks that the container exists but keeps no references
     * to anything placed inside it, so any rows it holds are reached through this field's own
     * child views.
     */
    @NonNull
    public final LinearLayout manualAllowedTechniciansContainer;

    /**
     * Separate label for the container above. The binding does not switch between the two, so
     * showing or hiding this text against the container's content is up to the caller.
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

    /**
     * Reload and save are independent buttons with no link between them here. The order in which
     * their actions run is decided by whoever registers their listeners.
     */
    @NonNull
    public final MaterialButton reloadPermissionsButton;

    @NonNull
    public final MaterialButton savePermissionsButton;

    /**
     * Text view paired with the spinner below. Nothing in this class copies the spinner's
     * selection into it; the caller keeps them in step.
     */
    @NonNull
    public final TextView selectedUserText;

    /**
     * A second technician container, parallel to the manual one, with its own empty-state text and
     * label but no hint view. The binding treats the two containers as unrelated views.
     */
    @NonNull
    public final LinearLayout statisticsAllowedTechniciansContainer;

    @NonNull
    public final TextView statisticsAllowedTechniciansEmptyText;

    @NonNull
    public final TextView statisticsTechniciansLabel;

    /**
     * Typed as LinearLayout. If the layout changes this view's class, the assignment in bind fails
     * with a ClassCastException rather than taking the null-lookup path.
     */
    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final TextView userPermissionsScopeHintText;

    /**
     * The user selector. This class sets no adapter or selection listener on it; both are left to
     * the code that uses the binding.
     */
    @NonNull
    public final Spinner userSpinner;

    /**
     * Only bind calls this constructor, and it passes every view positionally. Many parameters
     * share a type, so swapping two MaterialCheckBox arguments would still compile but would bind
     * each field to the other's view. The parameter order here and the argument order in bind must
     * change together.
     */
    private ActivityAdminUserPermissionsBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull MaterialCheckBox adminGlobalStatsSwitch,
            @NonNull MaterialCheckBox adminIdeaBoxSwitch,
            @NonNull MaterialCheckBox adminLeaveRequestSwitch,
            @NonNull MaterialCheckBox adminMaintenanceSwitch,
            @NonNull MaterialCheckBox adminPendingRequestsSwitch,
            @NonNull MaterialCheckBox adminPlanningSwitch,
            @NonNull MaterialCheckBox adminUpcomingUpdatesSwitch,
            @NonNull MaterialCheckBox aiAccessSwitch,
            @NonNull MaterialCheckBox autoApproveSwitch,
            @NonNull MaterialButton backButton,
            @NonNull MaterialCheckBox createInstallationSwitch,
            @NonNull MaterialCheckBox editAccesBatimentSwitch,
            @NonNull MaterialCheckBox editAccessInfoSwitch,
            @NonNull MaterialCheckBox editAddressSwitch,
            @NonNull MaterialCheckBox editCitySwitch,
            @NonNull MaterialCheckBox editCodeSwitch,
            @NonNull MaterialCheckBox editDigicodeSwitch,
            @NonNull MaterialCheckBox editInstallationInterventionSwitch,
            @NonNull MaterialCheckBox editInstallationMaintenanceSwitch,
            @NonNull MaterialCheckBox editInstallationTechnicalSwitch,
            @NonNull MaterialCheckBox editNameSwitch,
            @NonNull MaterialCheckBox editObservationPdaSwitch,
            @NonNull MaterialCheckBox editPersonalNoteSwitch,
            @NonNull MaterialCheckBox editPostalCodeSwitch,
            @NonNull MaterialCheckBox editSectorSwitch,
            @NonNull TextView headerText,
            @NonNull MaterialCheckBox ideaBoxManageConfigSwitch,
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
            @NonNull MaterialCheckBox manualEditExcelSwitch,
            @NonNull MaterialCheckBox manualEditPdfSwitch,
            @NonNull MaterialCheckBox manualEditSortSwitch,
            @NonNull MaterialCheckBox manualEditTechnicianSwitch,
            @NonNull MaterialButton reloadPermissionsButton,
            @NonNull MaterialButton savePermissionsButton,
            @NonNull TextView selectedUserText,
            @NonNull LinearLayout statisticsAllowedTechniciansContainer,
            @NonNull TextView statisticsAllowedTechniciansEmptyText,
            @NonNull TextView statisticsTechniciansLabel,
            @NonNull LinearLayout topBar,
            @NonNull TextView userPermissionsScopeHintText,
            @NonNull Spinner userSpinner
    ) {
        // Plain field copies in parameter order. Nothing here validates the arguments, because
        // bind has already rejected every null lookup before calling in.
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
        this.reloadPermissionsButton = reloadPermissionsButton;
        this.savePermissionsButton = savePermissionsButton;
        this.selectedUserText = selectedUserText;
        this.statisticsAllowedTechniciansContainer = statisticsAllowedTechniciansContainer;
        this.statisticsAllowedTechniciansEmptyText = statisticsAllowedTechniciansEmptyText;
        this.statisticsTechniciansLabel = statisticsTechniciansLabel;
        this.topBar = topBar;
        this.userPermissionsScopeHintText = userPermissionsScopeHintText;
        this.userSpinner = userSpinner;
    }

    /**
     * Returns ConstraintLayout instead of the View declared by ViewBinding, a covariant override
     * that lets callers use layout-specific methods without a cast. Pass this value to
     * setContentView or add it to a parent; the other fields only appear on screen through it.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience for the common activity case. It inflates with no parent, so the root gets no
     * layout params from a parent until it is attached, for example through setContentView.
     */
    @NonNull
    public static ActivityAdminUserPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates and binds in one step. When attachToParent is true the caller must pass a non-null
     * parent, because the root is then added with parent.addView.
     */
    @NonNull
    public static ActivityAdminUserPermissionsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false here even when the caller asks for attachment. With true,
        // LayoutInflater.inflate returns the parent rather than the new layout root, and bind
        // needs the root. Passing parent still lets the inflater build layout params suited to
        // that parent.
        View root = inflater.inflate(R.layout.activity_admin_user_permissions, parent, false);
        if (attachToParent) {
            // Attaching after inflation keeps the returned root as the layout's own
            // ConstraintLayout. With attachToParent true and a null parent, this line throws a
            // NullPointerException.
            parent.addView(root);
        }
        // bind runs after any attachment. If a required view is missing, the exception is thrown
        // with the root already added to parent.
        return bind(root);
    }

    /**
     * Builds a binding from an already inflated tree, such as a view created elsewhere from the
     * same layout. rootView must be a ConstraintLayout and must contain every required ID. The
     * first missing ID ends the method with an exception, and no partial binding is returned.
     */
    @NonNull
    public static ActivityAdminUserPermissionsBinding bind(@NonNull View rootView) {
        // Looks up every required child view in order; the first missing one is reported by its ID.
        int id;
        // The labeled block replaces a chain of nested ifs. Each failed lookup jumps with break
        // missingId straight past the return to the error code after the block, while success
        // falls through to the constructor call inside the block. Reassigning id before every
        // lookup is what lets the error path know which lookup failed.
        missingId: {
            // Lookups run in alphabetical order of field name, not in layout order. When several
            // views are missing, the one earliest in this sequence is the one reported, and the
            // rest are never checked.
            id = R.id.adminGlobalStatsSwitch;
            MaterialCheckBox adminGlobalStatsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (adminGlobalStatsSwitch == null) {
                break missingId;
            }

            // Worked case: if the layout lacks only adminIdeaBoxSwitch, the lookup above succeeds
            // and id is set here to R.id.adminIdeaBoxSwitch. That lookup returns null, and the
            // break leaves id at that value for the error message; no later lookup runs.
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

            // findChildViewById is generic, so the cast to MaterialButton is checked at this
            // assignment. A view that exists under this ID but has another class throws
            // ClassCastException here instead of taking the break path.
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

            // Only the container itself is looked up, not its children, so a container with no
            // child views still binds.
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

            id = R.id.reloadPermissionsButton;
            MaterialButton reloadPermissionsButton = ViewBindings.findChildViewById(rootView, id);
            if (reloadPermissionsButton == null) {
                break missingId;
            }

            id = R.id.savePermissionsButton;
            MaterialButton savePermissionsButton = ViewBindings.findChildViewById(rootView, id);
            if (savePermissionsButton == null) {
                break missingId;
            }

            id = R.id.selectedUserText;
            TextView selectedUserText = ViewBindings.findChildViewById(rootView, id);
            if (selectedUserText == null) {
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

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.userPermissionsScopeHintText;
            TextView userPermissionsScopeHintText = ViewBindings.findChildViewById(rootView, id);
            if (userPermissionsScopeHintText == null) {
                break missingId;
            }

            // Last lookup. If it succeeds, every local declared in the block is non-null, which
            // the constructor's @NonNull parameters rely on.
            id = R.id.userSpinner;
            Spinner userSpinner = ViewBindings.findChildViewById(rootView, id);
            if (userSpinner == null) {
                break missingId;
            }

            // The cast assumes the root is a ConstraintLayout and throws ClassCastException
            // otherwise, after every child lookup has already passed. Arguments are positional and
            // must follow the constructor's parameter order exactly.
            return new ActivityAdminUserPermissionsBinding((ConstraintLayout) rootView,
                    adminGlobalStatsSwitch, adminIdeaBoxSwitch, adminLeaveRequestSwitch,
                    adminMaintenanceSwitch, adminPendingRequestsSwitch, adminPlanningSwitch,
                    adminUpcomingUpdatesSwitch, aiAccessSwitch, autoApproveSwitch, backButton,
                    createInstallationSwitch, editAccesBatimentSwitch, editAccessInfoSwitch,
                    editAddressSwitch, editCitySwitch, editCodeSwitch, editDigicodeSwitch,
                    editInstallationInterventionSwitch, editInstallationMaintenanceSwitch,
                    editInstallationTechnicalSwitch, editNameSwitch, editObservationPdaSwitch,
                    editPersonalNoteSwitch, editPostalCodeSwitch, editSectorSwitch, headerText,
                    ideaBoxManageConfigSwitch, ideaBoxReviewIdeasSwitch,
                    leaveRequestManageConfigSwitch, leaveRequestReviewVehicleSwitch,
                    maintenanceManageConfigSwitch, maintenanceManageTechniciansSwitch,
                    maintenanceRunNowSwitch, maintenanceSyncBinsaSwitch, maintenanceViewRunsSwitch,
                    manualAddRemoveRowsSwitch, manualAllowedTechniciansContainer,
                    manualAllowedTechniciansEmptyText, manualAllowedTechniciansHint,
                    manualAllowedTechniciansLabel, manualEditActiveSwitch,
                    manualEditEmailAddressSwitch, manualEditEmailSwitch, manualEditExcelSwitch,
                    manualEditPdfSwitch, manualEditSortSwitch, manualEditTechnicianSwitch,
                    reloadPermissionsButton, savePermissionsButton, selectedUserText,
                    statisticsAllowedTechniciansContainer, statisticsAllowedTechniciansEmptyText,
                    statisticsTechniciansLabel, topBar, userPermissionsScopeHintText, userSpinner);
        }
        // At this point id holds the last ID assigned before the break, which is always the first
        // lookup that came back null. getResourceName turns it into the full resource name, so a
        // missing spinner is reported as "com.solbevan.mobile:id/userSpinner" rather than as a bare
        // integer.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view surfaces as NullPointerException, so callers that want to recover from a
        // layout mismatch must catch that type. The message is a fixed prefix joined with the
        // resolved name by concat.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
