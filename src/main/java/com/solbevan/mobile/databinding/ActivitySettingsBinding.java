/*
 * Binds the activity_settings layout to typed fields. inflate loads R.layout.activity_settings,
 * attaches it to a parent only on request, and hands the root to bind. bind looks up fourteen
 * child views by id and passes them, with the root, to the private constructor. bind either
 * returns a binding with every field set or throws, so callers never get a partly filled object.
 * The root must be a ScrollView, because bind casts it once all lookups succeed.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.solbevan.mobile.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose return type is narrowed to ScrollView so
   * callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and non-null once bind returns, since bind builds nothing while
   * any lookup is null.
   */
  @NonNull
  public final TextView accountIdValue;

  @NonNull
  public final TextView accountNameValue;

  @NonNull
  public final TextView accountRoleValue;

  @NonNull
  public final TextView apiBaseUrlValue;

  @NonNull
  public final TextView appVersionValue;

  /**
   * Typed as MaterialSwitch; if the layout puts a different view class under this id, the
   * assignment in bind throws ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final MaterialSwitch autoRefreshSwitch;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton checkUpdateButton;

  @NonNull
  public final MaterialButton managePendingRequestsButton;

  @NonNull
  public final MaterialButton managePermissionsButton;

  @NonNull
  public final MaterialButton manageRolesButton;

  @NonNull
  public final MaterialButton manageUsersButton;

  @NonNull
  public final TextView settingsTitleText;

  @NonNull
  public final TextView updateStatusText;

  /**
   * Private so that bind is the only way to get an instance, which keeps the all-views-present
   * rule; it only stores references.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull TextView accountIdValue,
      @NonNull TextView accountNameValue, @NonNull TextView accountRoleValue,
      @NonNull TextView apiBaseUrlValue, @NonNull TextView appVersionValue,
      @NonNull MaterialSwitch autoRefreshSwitch, @NonNull MaterialButton backButton,
      @NonNull MaterialButton checkUpdateButton,
      @NonNull MaterialButton managePendingRequestsButton,
      @NonNull MaterialButton managePermissionsButton, @NonNull MaterialButton manageRolesButton,
      @NonNull MaterialButton manageUsersButton, @NonNull TextView settingsTitleText,
      @NonNull TextView updateStatusText) {
    this.rootView = rootView;
    this.accountIdValue = accountIdValue;
    this.accountNameValue = accountNameValue;
    this.accountRoleValue = accountRoleValue;
    this.apiBaseUrlValue = apiBaseUrlValue;
    this.appVersionValue = appVersionValue;
    this.autoRefreshSwitch = autoRefreshSwitch;
    this.backButton = backButton;
    this.checkUpdateButton = checkUpdateButton;
    this.managePendingRequestsButton = managePendingRequestsButton;
    this.managePermissionsButton = managePermissionsButton;
    this.manageRolesButton = manageRolesButton;
    this.manageUsersButton = manageUsersButton;
    this.settingsTitleText = settingsTitleText;
    this.updateStatusText = updateStatusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; a null parent with true makes
   * parent.addView throw NullPointerException.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the layout's own root rather than parent, which is what bind
    // needs; a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Attaching after inflation gives the same tree as attachToRoot true, while root still
      // refers to the inflated view.
      parent.addView(root);
    }
    // root is added before bind runs, so if bind throws, the inflated view stays attached to
    // parent and no binding is returned.
    return bind(root);
  }

  /**
   * Precondition: rootView is a ScrollView that contains all fourteen ids among its descendants.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field-name order, so if accountRoleValue and updateStatusText are both
    // absent, the message names only accountRoleValue.
    missingId: {
      id = R.id.accountIdValue;
      TextView accountIdValue = ViewBindings.findChildViewById(rootView, id);
      if (accountIdValue == null) {
        break missingId;
      }

      id = R.id.accountNameValue;
      TextView accountNameValue = ViewBindings.findChildViewById(rootView, id);
      if (accountNameValue == null) {
        break missingId;
      }

      id = R.id.accountRoleValue;
      TextView accountRoleValue = ViewBindings.findChildViewById(rootView, id);
      if (accountRoleValue == null) {
        break missingId;
      }

      id = R.id.apiBaseUrlValue;
      TextView apiBaseUrlValue = ViewBindings.findChildViewById(rootView, id);
      if (apiBaseUrlValue == null) {
        break missingId;
      }

      id = R.id.appVersionValue;
      TextView appVersionValue = ViewBindings.findChildViewById(rootView, id);
      if (appVersionValue == null) {
        break missingId;
      }

      id = R.id.autoRefreshSwitch;
      MaterialSwitch autoRefreshSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoRefreshSwitch == null) {
        break missingId;
      }

      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.checkUpdateButton;
      MaterialButton checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateButton == null) {
        break missingId;
      }

      id = R.id.managePendingRequestsButton;
      MaterialButton managePendingRequestsButton = ViewBindings.findChildViewById(rootView, id);
      if (managePendingRequestsButton == null) {
        break missingId;
      }

      id = R.id.managePermissionsButton;
      MaterialButton managePermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (managePermissionsButton == null) {
        break missingId;
      }

      id = R.id.manageRolesButton;
      MaterialButton manageRolesButton = ViewBindings.findChildViewById(rootView, id);
      if (manageRolesButton == null) {
        break missingId;
      }

      id = R.id.manageUsersButton;
      MaterialButton manageUsersButton = ViewBindings.findChildViewById(rootView, id);
      if (manageUsersButton == null) {
        break missingId;
      }

      id = R.id.settingsTitleText;
      TextView settingsTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitleText == null) {
        break missingId;
      }

      id = R.id.updateStatusText;
      TextView updateStatusText = ViewBindings.findChildViewById(rootView, id);
      if (updateStatusText == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned views; the cast comes last, so a wrong
      // root type shows up as ClassCastException only after every id was found.
      return new ActivitySettingsBinding((ScrollView) rootView, accountIdValue, accountNameValue,
          accountRoleValue, apiBaseUrlValue, appVersionValue, autoRefreshSwitch, backButton,
          checkUpdateButton, managePendingRequestsButton, managePermissionsButton, manageRolesButton,
          manageUsersButton, settingsTitleText, updateStatusText);
    }
    // The name has the form package:type/entry, e.g. com.solbevan.mobile:id/backButton. A partial
    // binding is never returned.
    String missingId = rootView.getResources().getResourceName(id);
    // Control gets here only through a break, because the block's one normal exit is the return
    // above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
