/*
 * Gives typed access to the ten views of a detail screen whose layout root is a LinearLayout,
 * covering a title and subtitle, back button, tabs, scrolling content, a loading indicator and an
 * error card with a retry button. The inflate overloads inflate the layout, attach it only on
 * request, and pass the root to bind. bind looks up each view in a fixed order and either builds
 * the binding through the private constructor or throws naming the first id it could not find, so
 * an instance only exists once all ten views are present.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.solbevan.mobile.R;

/**
 * Stores only the references captured in bind; later changes to the view tree are not picked up.
 */
public final class ActivityInstallationReportSheetDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final NestedScrollView contentScroll;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearProgressIndicator loadingIndicator;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, after every reference has been checked non-null.
   */
  private ActivityInstallationReportSheetDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backButton, @NonNull LinearLayout contentContainer,
      @NonNull NestedScrollView contentScroll, @NonNull MaterialCardView errorCard,
      @NonNull TextView errorText, @NonNull LinearProgressIndicator loadingIndicator,
      @NonNull MaterialButton retryButton, @NonNull TextView subtitleText,
      @NonNull TabLayout tabLayout, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.contentContainer = contentContainer;
    this.contentScroll = contentScroll;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.loadingIndicator = loadingIndicator;
    this.retryButton = retryButton;
    this.subtitleText = subtitleText;
    this.tabLayout = tabLayout;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInstallationReportSheetDetailBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent the layout root's layout_ attributes have no parent to be resolved
    // against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstallationReportSheetDetailBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attaching refused even when attachToParent is true, so the parent only serves
    // to build matching layout params at this step.
    View root = inflater.inflate(R.layout.activity_installation_report_sheet_detail, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since it is used here without a
      // check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInstallationReportSheetDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Setting id before each lookup means a break leaves it holding the id of the missing view;
    // with the order fixed, a layout lacking both errorText and titleText reports errorText.
    missingId: {
      id = R.id.backButton;
      // Yields null when no view under rootView has this id, which sends control past the return
      // to the exception below.
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.contentScroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      id = R.id.errorCard;
      MaterialCardView errorCard = ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      LinearProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new ActivityInstallationReportSheetDetailBinding((LinearLayout) rootView, backButton,
          contentContainer, contentScroll, errorCard, errorText, loadingIndicator, retryButton,
          subtitleText, tabLayout, titleText);
    }
    // Turns the numeric id left by the break into its resource name so the exception message says
    // which view is missing rather than giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
