/*
 * Binds the bottom_sheet_my_request_comparison layout to typed fields. inflate loads the layout,
 * attaches it only on request, and hands the root to bind. bind looks up eight child views and
 * builds the binding only when all are present. The root is cast to LinearLayout and exposed
 * through getRoot; a missing id ends in a NullPointerException that names it.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.solbevan.mobile.R;

public final class BottomSheetMyRequestComparisonBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as LinearLayout, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * All public fields are final and non-null once bind returns, because construction waits for
   * every lookup to succeed.
   */
  @NonNull
  public final TextView afterText;

  @NonNull
  public final TextView afterTitleText;

  @NonNull
  public final TextView beforeText;

  @NonNull
  public final TextView beforeTitleText;

  @NonNull
  public final TextView changedHintText;

  /**
   * Typed as MaterialButton; another class under this id makes bind throw ClassCastException, not
   * the missing-view exception.
   */
  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextView targetText;

  /**
   * Private, so bind is the only source of instances; it just stores the references.
   */
  private BottomSheetMyRequestComparisonBinding(@NonNull LinearLayout rootView,
      @NonNull TextView afterText, @NonNull TextView afterTitleText, @NonNull TextView beforeText,
      @NonNull TextView beforeTitleText, @NonNull TextView changedHintText,
      @NonNull MaterialButton closeButton, @NonNull TextView headerText,
      @NonNull TextView targetText) {
    this.rootView = rootView;
    this.afterText = afterText;
    this.afterTitleText = afterTitleText;
    this.beforeText = beforeText;
    this.beforeTitleText = beforeTitleText;
    this.changedHintText = changedHintText;
    this.closeButton = closeButton;
    this.headerText = headerText;
    this.targetText = targetText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Null parent and false: the caller attaches getRoot itself.
   */
  @NonNull
  public static BottomSheetMyRequestComparisonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only with attachToParent false; otherwise parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static BottomSheetMyRequestComparisonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout root instead of parent, which bind requires; a
    // non-null parent still shapes layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_my_request_comparison, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws here, the already attached view stays in parent with no binding returned.
    return bind(root);
  }

  @NonNull
  public static BottomSheetMyRequestComparisonBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Lookups follow field-name order, so if headerText and targetText are both absent, the
    // message names headerText.
    missingId: {
      id = R.id.afterText;
      TextView afterText = ViewBindings.findChildViewById(rootView, id);
      if (afterText == null) {
        break missingId;
      }

      id = R.id.afterTitleText;
      TextView afterTitleText = ViewBindings.findChildViewById(rootView, id);
      if (afterTitleText == null) {
        break missingId;
      }

      id = R.id.beforeText;
      TextView beforeText = ViewBindings.findChildViewById(rootView, id);
      if (beforeText == null) {
        break missingId;
      }

      id = R.id.beforeTitleText;
      TextView beforeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (beforeTitleText == null) {
        break missingId;
      }

      id = R.id.changedHintText;
      TextView changedHintText = ViewBindings.findChildViewById(rootView, id);
      if (changedHintText == null) {
        break missingId;
      }

      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.targetText;
      TextView targetText = ViewBindings.findChildViewById(rootView, id);
      if (targetText == null) {
        break missingId;
      }

      // Reached only with all eight views found; the cast is last, so a wrong root type fails
      // after the lookups.
      return new BottomSheetMyRequestComparisonBinding((LinearLayout) rootView, afterText,
          afterTitleText, beforeText, beforeTitleText, changedHintText, closeButton, headerText,
          targetText);
    }
    // The missing view is reported by resource name, e.g. com.solbevan.mobile:id/closeButton,
    // through a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    // Only a break reaches here, since the block's normal exit is the return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
