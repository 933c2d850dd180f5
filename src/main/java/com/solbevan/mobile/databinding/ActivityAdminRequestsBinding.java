/*
 * Wraps the inflated admin-requests layout so its four child views sit in typed final fields
 * instead of being looked up again. Either inflate overload inflates
 * R.layout.activity_admin_requests and hands the root to bind, which resolves every id under that
 * root and builds the binding; bind can also be called on a view that is already inflated. A
 * binding exists only after every lookup has succeeded, so its fields are never null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.solbevan.mobile.R;

public final class ActivityAdminRequestsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView pendingRecycler;

  @NonNull
  public final LinearLayout topBar;

  private ActivityAdminRequestsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull TextView emptyText,
      @NonNull RecyclerView pendingRecycler, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.emptyText = emptyText;
    this.pendingRecycler = pendingRecycler;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without a parent's layout parameters and is left
    // detached from any hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so attaching happens here instead; parent is still
    // passed so the root's layout attributes resolve against it. If attachToParent is true and
    // parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_admin_requests, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminRequestsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.pendingRecycler;
      RecyclerView pendingRecycler = ViewBindings.findChildViewById(rootView, id);
      if (pendingRecycler == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout, and any other root type
      // throws ClassCastException here.
      return new ActivityAdminRequestsBinding((ConstraintLayout) rootView, backButton, emptyText,
          pendingRecycler, topBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
