/*
 * Holds typed references to the views of the activity_leave_requests layout, so callers can use
 * them without looking up ids. An instance comes from inflate, which inflates the layout and
 * passes the root to bind, or from bind directly when the view tree already exists. bind searches
 * below the root for each required id in a fixed order and either builds the holder from the
 * results or throws, naming the first id it could not find. The resulting instance keeps the root
 * and every view as final fields, and getRoot returns that root as a ConstraintLayout.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solbevan.mobile.R;
import com.solbevan.mobile.presentation.shared.WrapContentRecyclerView;

/**
 * Implements ViewBinding, so generic code that only knows that interface can still reach the root
 * through getRoot. Every field is final and filled once in the private constructor, so a binding
 * never points at a different view later; if the layout is inflated again, a new binding is
 * needed.
 */
public final class ActivityLeaveRequestsBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; its declared class is ConstraintLayout because bind
   * casts the root view to that class before constructing the holder.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like each public field that follows, this is assigned once in the constructor from the lookup
   * in bind for the id of the same name, and it cannot be null in any instance, since bind throws
   * before construction when a lookup fails.
   */
  @NonNull
  public final MaterialButton backButton;

  /**
   * Kept as a MaterialCardView, not a plain View, so card-specific setters can be called on it
   * without a cast; configCard, requestCard, vehicleConfigCard and vehicleRequestCard are all held
   * this way.
   */
  @NonNull
  public final MaterialCardView configCard;

  @NonNull
  public final TextView configHintText;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView flashMessageText;

  @NonNull
  public final TextView historyTitleText;

  @NonNull
  public final TextView introText;

  /**
   * The leave side has six leaveConfig inputs and the vehicle side six vehicleConfig inputs with
   * the same suffixes (Body, CancelBody, CancelSubject, Cc, Subject, To). Each is looked up on its
   * own in bind, so adding one means adding a field, a constructor parameter, an assignment and a
   * lookup.
   */
  @NonNull
  public final TextInputEditText leaveConfigBodyInput;

  @NonNull
  public final TextInputEditText leaveConfigCancelBodyInput;

  @NonNull
  public final TextInputEditText leaveConfigCancelSubjectInput;

  @NonNull
  public final TextInputEditText leaveConfigCcInput;

  @NonNull
  public final TextInputEditText leaveConfigSubjectInput;

  @NonNull
  public final TextInputEditText leaveConfigToInput;

  @NonNull
  public final TextInputEditText leaveEndInput;

  /**
   * Holds the TextInputLayout separately from leaveEndInput, so TextInputLayout methods such as
   * setError are called on this field, while the typed text is read from the TextInputEditText.
   */
  @NonNull
  public final TextInputLayout leaveEndInputLayout;

  /**
   * Held as a LinearLayout, so a caller can act on this whole group of views through one reference
   * instead of through each child.
   */
  @NonNull
  public final LinearLayout leaveSectionContainer;

  @NonNull
  public final TextInputEditText leaveStartInput;

  @NonNull
  public final TextInputLayout leaveStartInputLayout;

  @NonNull
  public final MaterialButton leaveTabButton;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final MaterialCardView requestCard;

  /**
   * Held as the MaterialButtonToggleGroup itself, so callers can query or listen for checked
   * button ids through its own API; bind only checks that a view with this id exists, not which
   * buttons it contains or whether any is checked.
   */
  @NonNull
  public final MaterialButtonToggleGroup requestTypeToggleGroup;

  /**
   * Typed as WrapContentRecyclerView, the exact class bind assigns the lookup to, so callers reach
   * that class's members without a cast; vehicleRequestsRecycler and vehicleReviewRecycler use the
   * same type.
   */
  @NonNull
  public final WrapContentRecyclerView requestsRecycler;

  @NonNull
  public final MaterialButton saveLeaveConfigButton;

  @NonNull
  public final MaterialButton saveVehicleConfigButton;

  @NonNull
  public final MaterialButton submitLeaveRequestButton;

  @NonNull
  public final MaterialButton submitVehicleRequestButton;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView vehicleAvailabilityText;

  /**
   * The one input held as a MaterialAutoCompleteTextView rather than a TextInputEditText, so it
   * can show a drop-down of choices from an adapter; a layout that puts another input class under
   * this id fails in bind with a ClassCastException, not the missing-view error.
   */
  @NonNull
  public final MaterialAutoCompleteTextView vehicleCodeInput;

  @NonNull
  public final TextInputLayout vehicleCodeInputLayout;

  @NonNull
  public final TextInputEditText vehicleConfigBodyInput;

  @NonNull
  public final TextInputEditText vehicleConfigCancelBodyInput;

  @NonNull
  public final TextInputEditText vehicleConfigCancelSubjectInput;

  @NonNull
  public final MaterialCardView vehicleConfigCard;

  @NonNull
  public final TextInputEditText vehicleConfigCcInput;

  @NonNull
  public final TextView vehicleConfigHintText;

  @NonNull
  public final TextInputEditText vehicleConfigSubjectInput;

  @NonNull
  public final TextInputEditText vehicleConfigToInput;

  @NonNull
  public final TextView vehicleEmptyText;

  @NonNull
  public final TextInputEditText vehicleEndInput;

  @NonNull
  public final TextInputLayout vehicleEndInputLayout;

  @NonNull
  public final TextView vehicleHistoryTitleText;

  @NonNull
  public final MaterialCardView vehicleRequestCard;

  @NonNull
  public final WrapContentRecyclerView vehicleRequestsRecycler;

  @NonNull
  public final TextView vehicleReviewEmptyText;

  @NonNull
  public final WrapContentRecyclerView vehicleReviewRecycler;

  @NonNull
  public final TextView vehicleReviewTitleText;

  /**
   * Counterpart of leaveSectionContainer for the vehicle views, also a LinearLayout, so each
   * section can be handled as one unit.
   */
  @NonNull
  public final LinearLayout vehicleSectionContainer;

  @NonNull
  public final TextInputEditText vehicleStartInput;

  @NonNull
  public final TextInputLayout vehicleStartInputLayout;

  @NonNull
  public final MaterialButton vehicleTabButton;

  /**
   * Private, so instances come only from bind, called directly or through inflate, which means
   * every argument has been found and is non-null. Parameters follow the field order, rootView
   * first and then alphabetical by id. Many share a type, such as TextInputEditText, so swapping
   * two here or in the call in bind would still compile while wiring the wrong views.
   */
  private ActivityLeaveRequestsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialCardView configCard,
      @NonNull TextView configHintText, @NonNull TextView emptyText,
      @NonNull TextView flashMessageText, @NonNull TextView historyTitleText,
      @NonNull TextView introText, @NonNull TextInputEditText leaveConfigBodyInput,
      @NonNull TextInputEditText leaveConfigCancelBodyInput,
      @NonNull TextInputEditText leaveConfigCancelSubjectInput,
      @NonNull TextInputEditText leaveConfigCcInput,
      @NonNull TextInputEditText leaveConfigSubjectInput,
      @NonNull TextInputEditText leaveConfigToInput, @NonNull TextInputEditText leaveEndInput,
      @NonNull TextInputLayout leaveEndInputLayout,
      @NonNull LinearLayout leaveSectionContainer,
      @NonNull TextInputEditText leaveStartInput,
      @NonNull TextInputLayout leaveStartInputLayout, @NonNull MaterialButton leaveTabButton,
      @NonNull MaterialButton refreshButton, @NonNull MaterialCardView requestCard,
      @NonNull MaterialButtonToggleGroup requestTypeToggleGroup,
      @NonNull WrapContentRecyclerView requestsRecycler,
      @NonNull MaterialButton saveLeaveConfigButton,
      @NonNull MaterialButton saveVehicleConfigButton,
      @NonNull MaterialButton submitLeaveRequestButton,
      @NonNull MaterialButton submitVehicleRequestButton, @NonNull LinearLayout topBar,
      @NonNull TextView vehicleAvailabilityText,
      @NonNull MaterialAutoCompleteTextView vehicleCodeInput,
      @NonNull TextInputLayout vehicleCodeInputLayout,
      @NonNull TextInputEditText vehicleConfigBodyInput,
      @NonNull TextInputEditText vehicleConfigCancelBodyInput,
      @NonNull TextInputEditText vehicleConfigCancelSubjectInput,
      @NonNull MaterialCardView vehicleConfigCard,
      @NonNull TextInputEditText vehicleConfigCcInput, @NonNull TextView vehicleConfigHintText,
      @NonNull TextInputEditText vehicleConfigSubjectInput,
      @NonNull TextInputEditText vehicleConfigToInput, @NonNull TextView vehicleEmptyText,
      @NonNull TextInputEditText vehicleEndInput,
      @NonNull TextInputLayout vehicleEndInputLayout,
      @NonNull TextView vehicleHistoryTitleText, @NonNull MaterialCardView vehicleRequestCard,
      @NonNull WrapContentRecyclerView vehicleRequestsRecycler,
      @NonNull TextView vehicleReviewEmptyText,
      @NonNull WrapContentRecyclerView vehicleReviewRecycler,
      @NonNull TextView vehicleReviewTitleText,
      @NonNull LinearLayout vehicleSectionContainer,
      @NonNull TextInputEditText vehicleStartInput,
      @NonNull TextInputLayout vehicleStartInputLayout, @NonNull MaterialButton vehicleTabButton) {
    // Only stores references; no view is read or changed here, so building the holder has no side
    // effects on the view tree.
    this.rootView = rootView;
    this.backButton = backButton;
    this.configCard = configCard;
    this.configHintText = configHintText;
    this.emptyText = emptyText;
    this.flashMessageText = flashMessageText;
    this.historyTitleText = historyTitleText;
    this.introText = introText;
    this.leaveConfigBodyInput = leaveConfigBodyInput;
    this.leaveConfigCancelBodyInput = leaveConfigCancelBodyInput;
    this.leaveConfigCancelSubjectInput = leaveConfigCancelSubjectInput;
    this.leaveConfigCcInput = leaveConfigCcInput;
    this.leaveConfigSubjectInput = leaveConfigSubjectInput;
    this.leaveConfigToInput = leaveConfigToInput;
    this.leaveEndInput = leaveEndInput;
    this.leaveEndInputLayout = leaveEndInputLayout;
    this.leaveSectionContainer = leaveSectionContainer;
    this.leaveStartInput = leaveStartInput;
    this.leaveStartInputLayout = leaveStartInputLayout;
    this.leaveTabButton = leaveTabButton;
    this.refreshButton = refreshButton;
    this.requestCard = requestCard;
    this.requestTypeToggleGroup = requestTypeToggleGroup;
    this.requestsRecycler = requestsRecycler;
    this.saveLeaveConfigButton = saveLeaveConfigButton;
    this.saveVehicleConfigButton = saveVehicleConfigButton;
    this.submitLeaveRequestButton = submitLeaveRequestButton;
    this.submitVehicleRequestButton = submitVehicleRequestButton;
    this.topBar = topBar;
    this.vehicleAvailabilityText = vehicleAvailabilityText;
    this.vehicleCodeInput = vehicleCodeInput;
    this.vehicleCodeInputLayout = vehicleCodeInputLayout;
    this.vehicleConfigBodyInput = vehicleConfigBodyInput;
    this.vehicleConfigCancelBodyInput = vehicleConfigCancelBodyInput;
    this.vehicleConfigCancelSubjectInput = vehicleConfigCancelSubjectInput;
    this.vehicleConfigCard = vehicleConfigCard;
    this.vehicleConfigCcInput = vehicleConfigCcInput;
    this.vehicleConfigHintText = vehicleConfigHintText;
    this.vehicleConfigSubjectInput = vehicleConfigSubjectInput;
    this.vehicleConfigToInput = vehicleConfigToInput;
    this.vehicleEmptyText = vehicleEmptyText;
    this.vehicleEndInput = vehicleEndInput;
    this.vehicleEndInputLayout = vehicleEndInputLayout;
    this.vehicleHistoryTitleText = vehicleHistoryTitleText;
    this.vehicleRequestCard = vehicleRequestCard;
    this.vehicleRequestsRecycler = vehicleRequestsRecycler;
    this.vehicleReviewEmptyText = vehicleReviewEmptyText;
    this.vehicleReviewRecycler = vehicleReviewRecycler;
    this.vehicleReviewTitleText = vehicleReviewTitleText;
    this.vehicleSectionContainer = vehicleSectionContainer;
    this.vehicleStartInput = vehicleStartInput;
    this.vehicleStartInputLayout = vehicleStartInputLayout;
    this.vehicleTabButton = vehicleTabButton;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers get the concrete class
   * without casting; it is the same object that was passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the root is not added anywhere and its
   * layout params are not resolved against a container; the caller places the root itself.
   */
  @NonNull
  public static ActivityLeaveRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null: the root is added through
   * parent.addView, which would throw a NullPointerException on a null parent.
   */
  @NonNull
  public static ActivityLeaveRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always false for attaching, so the inflater can build layout params that
    // suit parent's class without adding the view; the adding is done separately below, only when
    // requested.
    View root = inflater.inflate(R.layout.activity_leave_requests, parent, false);
    // Attaches after inflation and before bind; bind searches only below the root, so this order
    // does not change which views it finds.
    if (attachToParent) {
      parent.addView(root);
    }
    // If any required id is missing, bind throws here, after the root may already have been added
    // to parent when attachToParent was true.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one from inflate, as long as the root is a ConstraintLayout
   * and contains every required id below it. Views are checked one at a time in alphabetical order
   * of id, so a tree missing several ids reports only the first one: a tree lacking both
   * configCard and topBar fails naming configCard.
   */
  @NonNull
  public static ActivityLeaveRequestsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Labeled block: each break skips the constructor call and jumps to the error code after the
    // block, so reaching the return means every lookup succeeded. Views found before a break are
    // discarded.
    missingId: {
      id = R.id.backButton;
      // ViewBindings.findChildViewById returns null when no view under rootView has the id. The
      // result is assigned to the declared type with no explicit check, so a view of another class
      // under the same id throws a ClassCastException here instead of being reported as missing.
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.configCard;
      MaterialCardView configCard = ViewBindings.findChildViewById(rootView, id);
      if (configCard == null) {
        break missingId;
      }

      id = R.id.configHintText;
      TextView configHintText = ViewBindings.findChildViewById(rootView, id);
      if (configHintText == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.flashMessageText;
      TextView flashMessageText = ViewBindings.findChildViewById(rootView, id);
      if (flashMessageText == null) {
        break missingId;
      }

      id = R.id.historyTitleText;
      TextView historyTitleText = ViewBindings.findChildViewById(rootView, id);
      if (historyTitleText == null) {
        break missingId;
      }

      id = R.id.introText;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.leaveConfigBodyInput;
      TextInputEditText leaveConfigBodyInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveConfigBodyInput == null) {
        break missingId;
      }

      id = R.id.leaveConfigCancelBodyInput;
      TextInputEditText leaveConfigCancelBodyInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveConfigCancelBodyInput == null) {
        break missingId;
      }

      id = R.id.leaveConfigCancelSubjectInput;
      TextInputEditText leaveConfigCancelSubjectInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveConfigCancelSubjectInput == null) {
        break missingId;
      }

      id = R.id.leaveConfigCcInput;
      TextInputEditText leaveConfigCcInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveConfigCcInput == null) {
        break missingId;
      }

      id = R.id.leaveConfigSubjectInput;
      TextInputEditText leaveConfigSubjectInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveConfigSubjectInput == null) {
        break missingId;
      }

      id = R.id.leaveConfigToInput;
      TextInputEditText leaveConfigToInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveConfigToInput == null) {
        break missingId;
      }

      id = R.id.leaveEndInput;
      TextInputEditText leaveEndInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveEndInput == null) {
        break missingId;
      }

      id = R.id.leaveEndInputLayout;
      TextInputLayout leaveEndInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (leaveEndInputLayout == null) {
        break missingId;
      }

      id = R.id.leaveSectionContainer;
      LinearLayout leaveSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (leaveSectionContainer == null) {
        break missingId;
      }

      id = R.id.leaveStartInput;
      TextInputEditText leaveStartInput = ViewBindings.findChildViewById(rootView, id);
      if (leaveStartInput == null) {
        break missingId;
      }

      id = R.id.leaveStartInputLayout;
      TextInputLayout leaveStartInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (leaveStartInputLayout == null) {
        break missingId;
      }

      id = R.id.leaveTabButton;
      MaterialButton leaveTabButton = ViewBindings.findChildViewById(rootView, id);
      if (leaveTabButton == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.requestCard;
      MaterialCardView requestCard = ViewBindings.findChildViewById(rootView, id);
      if (requestCard == null) {
        break missingId;
      }

      id = R.id.requestTypeToggleGroup;
      // Found like any other view; a toggle group that exists but holds no buttons still passes
      // this check.
      MaterialButtonToggleGroup requestTypeToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (requestTypeToggleGroup == null) {
        break missingId;
      }

      id = R.id.requestsRecycler;
      // Same id check as the other lookups, with the result typed as WrapContentRecyclerView; a
      // plain view of another class with this id fails at this assignment.
      WrapContentRecyclerView requestsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (requestsRecycler == null) {
        break missingId;
      }

      id = R.id.saveLeaveConfigButton;
      MaterialButton saveLeaveConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (saveLeaveConfigButton == null) {
        break missingId;
      }

      id = R.id.saveVehicleConfigButton;
      MaterialButton saveVehicleConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (saveVehicleConfigButton == null) {
        break missingId;
      }

      id = R.id.submitLeaveRequestButton;
      MaterialButton submitLeaveRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (submitLeaveRequestButton == null) {
        break missingId;
      }

      id = R.id.submitVehicleRequestButton;
      MaterialButton submitVehicleRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (submitVehicleRequestButton == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.vehicleAvailabilityText;
      TextView vehicleAvailabilityText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleAvailabilityText == null) {
        break missingId;
      }

      id = R.id.vehicleCodeInput;
      MaterialAutoCompleteTextView vehicleCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleCodeInput == null) {
        break missingId;
      }

      id = R.id.vehicleCodeInputLayout;
      TextInputLayout vehicleCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (vehicleCodeInputLayout == null) {
        break missingId;
      }

      id = R.id.vehicleConfigBodyInput;
      TextInputEditText vehicleConfigBodyInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigBodyInput == null) {
        break missingId;
      }

      id = R.id.vehicleConfigCancelBodyInput;
      TextInputEditText vehicleConfigCancelBodyInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigCancelBodyInput == null) {
        break missingId;
      }

      id = R.id.vehicleConfigCancelSubjectInput;
      TextInputEditText vehicleConfigCancelSubjectInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigCancelSubjectInput == null) {
        break missingId;
      }

      id = R.id.vehicleConfigCard;
      MaterialCardView vehicleConfigCard = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigCard == null) {
        break missingId;
      }

      id = R.id.vehicleConfigCcInput;
      TextInputEditText vehicleConfigCcInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigCcInput == null) {
        break missingId;
      }

      id = R.id.vehicleConfigHintText;
      TextView vehicleConfigHintText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigHintText == null) {
        break missingId;
      }

      id = R.id.vehicleConfigSubjectInput;
      TextInputEditText vehicleConfigSubjectInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigSubjectInput == null) {
        break missingId;
      }

      id = R.id.vehicleConfigToInput;
      TextInputEditText vehicleConfigToInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleConfigToInput == null) {
        break missingId;
      }

      id = R.id.vehicleEmptyText;
      TextView vehicleEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleEmptyText == null) {
        break missingId;
      }

      id = R.id.vehicleEndInput;
      TextInputEditText vehicleEndInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleEndInput == null) {
        break missingId;
      }

      id = R.id.vehicleEndInputLayout;
      TextInputLayout vehicleEndInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (vehicleEndInputLayout == null) {
        break missingId;
      }

      id = R.id.vehicleHistoryTitleText;
      TextView vehicleHistoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleHistoryTitleText == null) {
        break missingId;
      }

      id = R.id.vehicleRequestCard;
      MaterialCardView vehicleRequestCard = ViewBindings.findChildViewById(rootView, id);
      if (vehicleRequestCard == null) {
        break missingId;
      }

      id = R.id.vehicleRequestsRecycler;
      WrapContentRecyclerView vehicleRequestsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (vehicleRequestsRecycler == null) {
        break missingId;
      }

      id = R.id.vehicleReviewEmptyText;
      TextView vehicleReviewEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleReviewEmptyText == null) {
        break missingId;
      }

      id = R.id.vehicleReviewRecycler;
      WrapContentRecyclerView vehicleReviewRecycler = ViewBindings.findChildViewById(rootView, id);
      if (vehicleReviewRecycler == null) {
        break missingId;
      }

      id = R.id.vehicleReviewTitleText;
      TextView vehicleReviewTitleText = ViewBindings.findChildViewById(rootView, id);
      if (vehicleReviewTitleText == null) {
        break missingId;
      }

      id = R.id.vehicleSectionContainer;
      LinearLayout vehicleSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (vehicleSectionContainer == null) {
        break missingId;
      }

      id = R.id.vehicleStartInput;
      TextInputEditText vehicleStartInput = ViewBindings.findChildViewById(rootView, id);
      if (vehicleStartInput == null) {
        break missingId;
      }

      id = R.id.vehicleStartInputLayout;
      TextInputLayout vehicleStartInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (vehicleStartInputLayout == null) {
        break missingId;
      }

      // Last lookup; once it passes, every id has been confirmed, so construction below cannot
      // fail for a missing view.
      id = R.id.vehicleTabButton;
      MaterialButton vehicleTabButton = ViewBindings.findChildViewById(rootView, id);
      if (vehicleTabButton == null) {
        break missingId;
      }

      // The cast of rootView happens only here, after all lookups pass, so a root that is not a
      // ConstraintLayout throws a ClassCastException rather than the missing-view error. The
      // arguments must stay in the constructor's parameter order.
      return new ActivityLeaveRequestsBinding((ConstraintLayout) rootView, backButton, configCard,
          configHintText, emptyText, flashMessageText, historyTitleText, introText,
          leaveConfigBodyInput, leaveConfigCancelBodyInput, leaveConfigCancelSubjectInput,
          leaveConfigCcInput, leaveConfigSubjectInput, leaveConfigToInput, leaveEndInput,
          leaveEndInputLayout, leaveSectionContainer, leaveStartInput, leaveStartInputLayout,
          leaveTabButton, refreshButton, requestCard, requestTypeToggleGroup, requestsRecycler,
          saveLeaveConfigButton, saveVehicleConfigButton, submitLeaveRequestButton,
          submitVehicleRequestButton, topBar, vehicleAvailabilityText, vehicleCodeInput,
          vehicleCodeInputLayout, vehicleConfigBodyInput, vehicleConfigCancelBodyInput,
          vehicleConfigCancelSubjectInput, vehicleConfigCard, vehicleConfigCcInput,
          vehicleConfigHintText, vehicleConfigSubjectInput, vehicleConfigToInput, vehicleEmptyText,
          vehicleEndInput, vehicleEndInputLayout, vehicleHistoryTitleText, vehicleRequestCard,
          vehicleRequestsRecycler, vehicleReviewEmptyText, vehicleReviewRecycler,
          vehicleReviewTitleText, vehicleSectionContainer, vehicleStartInput,
          vehicleStartInputLayout, vehicleTabButton);
    }
    // Turns the int id into its full resource name, such as "com.solbevan.mobile:id/backButton".
    // The error then names the view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // id still holds the value set just before the failing lookup, because each break follows its
    // lookup immediately. getResourceName throws Resources.NotFoundException for an unknown id
    // rather than returning null, so concat always receives a string. The failure is a
    // NullPointerException with a fixed prefix, so callers that want to catch a missing view must
    // catch that class.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
