/*
 * Binds the row from R.layout.item_planning_row, whose root is a LinearLayout holding a label
 * TextView, its MaterialCardView container and a PlanningTimelineView. inflate inflates the layout
 * and hands the root to bind, and bind finds the three children before it creates the holder.
 * Every field is final and non-null once construction succeeds, and a missing child makes bind
 * throw instead.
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

import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;
import com.solbevan.mobile.presentation.planning.PlanningTimelineView;

public final class ItemPlanningRowBinding implements ViewBinding {
  /**
   * Unlike the card-rooted rows, this layout has a LinearLayout root, and bind casts the root view
   * to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * This TextView is looked up by its own id; bind does not locate it through
   * resourceLabelContainer.
   */
  @NonNull
  public final TextView resourceLabel;

  @NonNull
  public final MaterialCardView resourceLabelContainer;

  /**
   * The custom timeline view is reached through the same id lookup as the plain widgets.
   */
  @NonNull
  public final PlanningTimelineView timelineView;

  private ItemPlanningRowBinding(@NonNull LinearLayout rootView, @NonNull TextView resourceLabel,
      @NonNull MaterialCardView resourceLabelContainer,
      @NonNull PlanningTimelineView timelineView) {
    this.rootView = rootView;
    this.resourceLabel = resourceLabel;
    this.resourceLabelContainer = resourceLabelContainer;
    this.timelineView = timelineView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanningRowBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the LinearLayout's layout_ attributes from the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanningRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only layout params come from parent here; the returned view is always the inflated
    // LinearLayout.
    View root = inflater.inflate(R.layout.item_planning_row, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanningRowBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing id is reported.
    int id;
    // Each null result breaks to the error path with id still set to the child being sought.
    missingId: {
      id = R.id.resourceLabel;
      TextView resourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (resourceLabel == null) {
        break missingId;
      }

      id = R.id.resourceLabelContainer;
      MaterialCardView resourceLabelContainer = ViewBindings.findChildViewById(rootView, id);
      if (resourceLabelContainer == null) {
        break missingId;
      }

      id = R.id.timelineView;
      // The found view is cast to PlanningTimelineView on assignment; a different view type under
      // timelineView throws ClassCastException rather than the missing-view error.
      PlanningTimelineView timelineView = ViewBindings.findChildViewById(rootView, id);
      if (timelineView == null) {
        break missingId;
      }

      return new ItemPlanningRowBinding((LinearLayout) rootView, resourceLabel,
          resourceLabelContainer, timelineView);
    }
    // For example, a layout without the timeline produces a message ending in id/timelineView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
