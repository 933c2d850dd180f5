/*
 * Gives typed access to the five named views of the requests screen: a back button, a refresh
 * button, an empty-state text, a list and a top bar. Both inflate overloads build the tree and
 * pass its root to bind. bind looks up each child by id and throws with the resource name of the
 * first missing one, so an instance exists only with all five fields set.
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

public final class ActivityMyRequestsBinding implements ViewBinding {
  /**
   * bind casts the view it receives to ConstraintLayout, so a layout whose root is another type
   * fails with a ClassCastException after the child lookups.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialButton refreshButton;

  /**
   * An ordinary RecyclerView, so any RecyclerView subclass declared under this id also satisfies
   * the assignment in bind.
   */
  @NonNull
  public final RecyclerView requestsRecycler;

  @NonNull
  public final LinearLayout topBar;

  private ActivityMyRequestsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull TextView emptyText,
      @NonNull MaterialButton refreshButton, @NonNull RecyclerView requestsRecycler,
      @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.emptyText = emptyText;
    this.refreshButton = refreshButton;
    this.requestsRecycler = requestsRecycler;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so a non-null parent only lends layout parameters.
    // With attachToParent true the parent must be non-null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_my_requests, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyRequestsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each lookup stores its id before searching. A break therefore leaves id naming the missing
    // view and skips the return at the end of the block, so the throw below runs only on a failed
    // lookup.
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

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      // Example: if the back button, empty text and refresh button are found but this list is not,
      // the break leaves id as R.id.requestsRecycler. The message then ends with
      // com.solbevan.mobile:id/requestsRecycler.
      id = R.id.requestsRecycler;
      RecyclerView requestsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (requestsRecycler == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      return new ActivityMyRequestsBinding((ConstraintLayout) rootView, backButton, emptyText,
          refreshButton, requestsRecycler, topBar);
    }
    // getResourceName gives the package:type/entry form, so the exception names the missing view
    // instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
