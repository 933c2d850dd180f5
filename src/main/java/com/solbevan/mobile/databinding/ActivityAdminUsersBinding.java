/*
 * Holds typed references to the nineteen views of the admin-users layout, found once when the
 * binding is built. inflate creates the view tree from R.layout.activity_admin_users and delegates
 * to bind. bind looks up each id under the root in a fixed order and calls the private constructor
 * only once all nineteen are present. The fields are final and set once, so a binding stays tied
 * to the tree it was built from; binding a fresh tree means calling bind or inflate again. Nothing
 * here sets adapters, text or listeners, because the binding only holds references.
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
import com.google.android.material.textfield.TextInputEditText;
import com.solbevan.mobile.R;

/**
 * The inputs, spinners and buttons are public fields for direct access, while the root is private
 * and reached through getRoot.
 */
public final class ActivityAdminUsersBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field is the view whose id in activity_admin_users has the same name.
   */
  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton changePasswordButton;

  @NonNull
  public final TextInputEditText createEmailInput;

  @NonNull
  public final TextInputEditText createFullNameInput;

  @NonNull
  public final TextInputEditText createPasswordInput;

  @NonNull
  public final Spinner createRoleSpinner;

  @NonNull
  public final MaterialButton createUserButton;

  @NonNull
  public final TextInputEditText createUsernameInput;

  @NonNull
  public final MaterialButton deleteUserButton;

  @NonNull
  public final TextInputEditText editEmailInput;

  @NonNull
  public final TextInputEditText editFullNameInput;

  @NonNull
  public final Spinner editRoleSpinner;

  @NonNull
  public final Spinner existingUserSpinner;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextInputEditText newPasswordInput;

  @NonNull
  public final MaterialButton reloadUsersButton;

  @NonNull
  public final MaterialButton saveUserButton;

  @NonNull
  public final TextView selectedUserText;

  @NonNull
  public final LinearLayout topBar;

  /**
   * The constructor is private, so bind is the only way to build one, and bind passes only views
   * it has already checked for null.
   */
  private ActivityAdminUsersBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialButton changePasswordButton,
      @NonNull TextInputEditText createEmailInput,
      @NonNull TextInputEditText createFullNameInput,
      @NonNull TextInputEditText createPasswordInput, @NonNull Spinner createRoleSpinner,
      @NonNull MaterialButton createUserButton,
      @NonNull TextInputEditText createUsernameInput,
      @NonNull MaterialButton deleteUserButton, @NonNull TextInputEditText editEmailInput,
      @NonNull TextInputEditText editFullNameInput, @NonNull Spinner editRoleSpinner,
      @NonNull Spinner existingUserSpinner, @NonNull TextView headerText,
      @NonNull TextInputEditText newPasswordInput, @NonNull MaterialButton reloadUsersButton,
      @NonNull MaterialButton saveUserButton, @NonNull TextView selectedUserText,
      @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.changePasswordButton = changePasswordButton;
    this.createEmailInput = createEmailInput;
    this.createFullNameInput = createFullNameInput;
    this.createPasswordInput = createPasswordInput;
    this.createRoleSpinner = createRoleSpinner;
    this.createUserButton = createUserButton;
    this.createUsernameInput = createUsernameInput;
    this.deleteUserButton = deleteUserButton;
    this.editEmailInput = editEmailInput;
    this.editFullNameInput = editFullNameInput;
    this.editRoleSpinner = editRoleSpinner;
    this.existingUserSpinner = existingUserSpinner;
    this.headerText = headerText;
    this.newPasswordInput = newPasswordInput;
    this.reloadUsersButton = reloadUsersButton;
    this.saveUserButton = saveUserButton;
    this.selectedUserText = selectedUserText;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminUsersBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root is not yet in any view
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the root, and attachToParent decides below whether
    // addView runs. Supplying a parent lets the root's layout_ attributes produce layout
    // parameters suited to that parent type.
    View root = inflater.inflate(R.layout.activity_admin_users, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null despite the @Nullable annotation,
      // because a null parent fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminUsersBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.backButton;
      // findChildViewById searches the children of rootView, not rootView itself. The generic
      // result is cast to the declared type on assignment, so a view with this id but another
      // class throws ClassCastException instead of reaching the null check.
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.changePasswordButton;
      MaterialButton changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.createEmailInput;
      TextInputEditText createEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (createEmailInput == null) {
        break missingId;
      }

      id = R.id.createFullNameInput;
      TextInputEditText createFullNameInput = ViewBindings.findChildViewById(rootView, id);
      if (createFullNameInput == null) {
        break missingId;
      }

      id = R.id.createPasswordInput;
      TextInputEditText createPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (createPasswordInput == null) {
        break missingId;
      }

      id = R.id.createRoleSpinner;
      Spinner createRoleSpinner = ViewBindings.findChildViewById(rootView, id);
      if (createRoleSpinner == null) {
        break missingId;
      }

      // The lookups follow the alphabetical order of the id names. If createUserButton and
      // createUsernameInput are both missing, the break happens at createUserButton, so only that
      // name reaches the exception message.
      id = R.id.createUserButton;
      MaterialButton createUserButton = ViewBindings.findChildViewById(rootView, id);
      if (createUserButton == null) {
        break missingId;
      }

      id = R.id.createUsernameInput;
      TextInputEditText createUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (createUsernameInput == null) {
        break missingId;
      }

      id = R.id.deleteUserButton;
      MaterialButton deleteUserButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteUserButton == null) {
        break missingId;
      }

      id = R.id.editEmailInput;
      TextInputEditText editEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (editEmailInput == null) {
        break missingId;
      }

      id = R.id.editFullNameInput;
      TextInputEditText editFullNameInput = ViewBindings.findChildViewById(rootView, id);
      if (editFullNameInput == null) {
        break missingId;
      }

      id = R.id.editRoleSpinner;
      Spinner editRoleSpinner = ViewBindings.findChildViewById(rootView, id);
      if (editRoleSpinner == null) {
        break missingId;
      }

      id = R.id.existingUserSpinner;
      Spinner existingUserSpinner = ViewBindings.findChildViewById(rootView, id);
      if (existingUserSpinner == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.newPasswordInput;
      TextInputEditText newPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordInput == null) {
        break missingId;
      }

      id = R.id.reloadUsersButton;
      MaterialButton reloadUsersButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadUsersButton == null) {
        break missingId;
      }

      id = R.id.saveUserButton;
      MaterialButton saveUserButton = ViewBindings.findChildViewById(rootView, id);
      if (saveUserButton == null) {
        break missingId;
      }

      id = R.id.selectedUserText;
      TextView selectedUserText = ViewBindings.findChildViewById(rootView, id);
      if (selectedUserText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null. The ConstraintLayout cast is the
      // last check, and a root of another type throws ClassCastException.
      return new ActivityAdminUsersBinding((ConstraintLayout) rootView, backButton,
          changePasswordButton, createEmailInput, createFullNameInput, createPasswordInput,
          createRoleSpinner, createUserButton, createUsernameInput, deleteUserButton,
          editEmailInput, editFullNameInput, editRoleSpinner, existingUserSpinner, headerText,
          newPasswordInput, reloadUsersButton, saveUserButton, selectedUserText, topBar);
    }
    // id still holds the value from the failing lookup, and getResourceName turns it into a
    // package:id/entry string. For example, a missing topBar gives a name ending in :id/topBar.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying that name, and no partly built
    // binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
