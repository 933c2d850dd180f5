/*
 * Holds typed references to the views of the activity_main layout that this class names, so
 * callers can use fields instead of searching by id. The root of that layout must be a ScrollView.
 * The two inflate methods build the layout from R.layout.activity_main, can attach it to a parent,
 * and then hand the root to bind, which is the only path into the private constructor. bind looks
 * up each required id in a fixed order inside a labeled block, and any miss breaks out into a
 * NullPointerException that names that id. A binding object therefore either has every field set
 * or is never created, and it keeps no other state.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.solbevan.mobile.R;
import com.solbevan.mobile.presentation.upcoming.UpcomingUpdatesButton;

/**
 * Implements ViewBinding so code written against that interface can reach the root through
 * getRoot. The class is final and its constructor private, so instances come only from bind or the
 * two inflate methods.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout root, kept private and returned by getRoot. Its declared type is ScrollView because
   * bind casts the root it is given to that class before constructing.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public field below, this is final and assigned once in the constructor, so a
   * reference read from a binding never changes for the binding's lifetime. It is non-null because
   * bind reaches the constructor only after each lookup has returned a view.
   */
  @NonNull
  public final TextView communicationUnreadBadge;

  @NonNull
  public final ImageView homeLogoImage;

  @NonNull
  public final TextView homeSubtitleText;

  @NonNull
  public final TextView homeSyncText;

  /**
   * logoutButton, openUpdateSettingsButton and syncAllButton are the only three fields typed
   * MaterialButton. The other fields whose names end in Button are cards.
   */
  @NonNull
  public final MaterialButton logoutButton;

  /**
   * Fields named open...Button are typed MaterialCardView rather than a button class. Each is
   * paired with an open...Icon ImageView and an open...Label TextView. Code that needs button
   * methods on these fields gets only what MaterialCardView offers.
   */
  @NonNull
  public final MaterialCardView openAuditButton;

  @NonNull
  public final ImageView openAuditIcon;

  @NonNull
  public final TextView openAuditLabel;

  @NonNull
  public final MaterialCardView openCommunicationButton;

  @NonNull
  public final ImageView openCommunicationIcon;

  @NonNull
  public final TextView openCommunicationLabel;

  @NonNull
  public final MaterialCardView openGlobalStatisticsButton;

  @NonNull
  public final ImageView openGlobalStatisticsIcon;

  @NonNull
  public final TextView openGlobalStatisticsLabel;

  @NonNull
  public final MaterialCardView openIdeaBoxButton;

  @NonNull
  public final ImageView openIdeaBoxIcon;

  @NonNull
  public final TextView openIdeaBoxLabel;

  @NonNull
  public final MaterialCardView openInstallationChangesButton;

  @NonNull
  public final ImageView openInstallationChangesIcon;

  @NonNull
  public final TextView openInstallationChangesLabel;

  @NonNull
  public final MaterialCardView openInstallationsButton;

  @NonNull
  public final ImageView openInstallationsIcon;

  @NonNull
  public final TextView openInstallationsLabel;

  @NonNull
  public final MaterialCardView openLeaveRequestsButton;

  @NonNull
  public final ImageView openLeaveRequestsIcon;

  @NonNull
  public final TextView openLeaveRequestsLabel;

  @NonNull
  public final MaterialCardView openMaintenanceButton;

  @NonNull
  public final ImageView openMaintenanceIcon;

  @NonNull
  public final TextView openMaintenanceLabel;

  @NonNull
  public final MaterialCardView openMaintenanceSummaryButton;

  @NonNull
  public final ImageView openMaintenanceSummaryIcon;

  @NonNull
  public final TextView openMaintenanceSummaryLabel;

  @NonNull
  public final MaterialCardView openPlanningButton;

  @NonNull
  public final ImageView openPlanningIcon;

  @NonNull
  public final TextView openPlanningLabel;

  @NonNull
  public final MaterialCardView openSettingsButton;

  @NonNull
  public final ImageView openSettingsIcon;

  @NonNull
  public final TextView openSettingsLabel;

  @NonNull
  public final MaterialCardView openStatisticsButton;

  @NonNull
  public final ImageView openStatisticsIcon;

  @NonNull
  public final TextView openStatisticsLabel;

  @NonNull
  public final MaterialCardView openStockButton;

  @NonNull
  public final ImageView openStockIcon;

  @NonNull
  public final TextView openStockLabel;

  @NonNull
  public final MaterialCardView openTechnicianButton;

  @NonNull
  public final ImageView openTechnicianIcon;

  @NonNull
  public final TextView openTechnicianLabel;

  @NonNull
  public final MaterialButton openUpdateSettingsButton;

  @NonNull
  public final MaterialButton syncAllButton;

  /**
   * The sync-all progress views are held as three separate references: a LinearLayout container, a
   * LinearProgressIndicator and a TextView. This class sets no visibility, text or progress on any
   * of them.
   */
  @NonNull
  public final LinearLayout syncAllProgressContainer;

  @NonNull
  public final LinearProgressIndicator syncAllProgressIndicator;

  @NonNull
  public final TextView syncAllProgressText;

  @NonNull
  public final TextView technicianInterventionBadge;

  /**
   * Typed with the project class UpcomingUpdatesButton, so the view carrying this id in the layout
   * has to be that class or a subclass for bind to succeed.
   */
  @NonNull
  public final UpcomingUpdatesButton upcomingUpdatesButton;

  @NonNull
  public final MaterialCardView updateBannerCard;

  @NonNull
  public final TextView updateBannerText;

  @NonNull
  public final TextView userInfoText;

  /**
   * Only stores its arguments and does no null checks of its own. It relies on bind to pass the
   * root and each found view in the same order as this parameter list. Swapping two arguments of
   * the same type would compile, but it would bind the wrong view to a field.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView,
      @NonNull TextView communicationUnreadBadge, @NonNull ImageView homeLogoImage,
      @NonNull TextView homeSubtitleText, @NonNull TextView homeSyncText,
      @NonNull MaterialButton logoutButton, @NonNull MaterialCardView openAuditButton,
      @NonNull ImageView openAuditIcon, @NonNull TextView openAuditLabel,
      @NonNull MaterialCardView openCommunicationButton,
      @NonNull ImageView openCommunicationIcon, @NonNull TextView openCommunicationLabel,
      @NonNull MaterialCardView openGlobalStatisticsButton,
      @NonNull ImageView openGlobalStatisticsIcon, @NonNull TextView openGlobalStatisticsLabel,
      @NonNull MaterialCardView openIdeaBoxButton, @NonNull ImageView openIdeaBoxIcon,
      @NonNull TextView openIdeaBoxLabel, @NonNull MaterialCardView openInstallationChangesButton,
      @NonNull ImageView openInstallationChangesIcon,
      @NonNull TextView openInstallationChangesLabel,
      @NonNull MaterialCardView openInstallationsButton, @NonNull ImageView openInstallationsIcon,
      @NonNull TextView openInstallationsLabel, @NonNull MaterialCardView openLeaveRequestsButton,
      @NonNull ImageView openLeaveRequestsIcon, @NonNull TextView openLeaveRequestsLabel,
      @NonNull MaterialCardView openMaintenanceButton,
      @NonNull ImageView openMaintenanceIcon, @NonNull TextView openMaintenanceLabel,
      @NonNull MaterialCardView openMaintenanceSummaryButton,
      @NonNull ImageView openMaintenanceSummaryIcon,
      @NonNull TextView openMaintenanceSummaryLabel, @NonNull MaterialCardView openPlanningButton,
      @NonNull ImageView openPlanningIcon, @NonNull TextView openPlanningLabel,
      @NonNull MaterialCardView openSettingsButton, @NonNull ImageView openSettingsIcon,
      @NonNull TextView openSettingsLabel, @NonNull MaterialCardView openStatisticsButton,
      @NonNull ImageView openStatisticsIcon, @NonNull TextView openStatisticsLabel,
      @NonNull MaterialCardView openStockButton, @NonNull ImageView openStockIcon,
      @NonNull TextView openStockLabel, @NonNull MaterialCardView openTechnicianButton,
      @NonNull ImageView openTechnicianIcon, @NonNull TextView openTechnicianLabel,
      @NonNull MaterialButton openUpdateSettingsButton, @NonNull MaterialButton syncAllButton,
      @NonNull LinearLayout syncAllProgressContainer,
      @NonNull LinearProgressIndicator syncAllProgressIndicator,
      @NonNull TextView syncAllProgressText, @NonNull TextView technicianInterventionBadge,
      @NonNull UpcomingUpdatesButton upcomingUpdatesButton,
      @NonNull MaterialCardView updateBannerCard, @NonNull TextView updateBannerText,
      @NonNull TextView userInfoText) {
    this.rootView = rootView;
    this.communicationUnreadBadge = communicationUnreadBadge;
    this.homeLogoImage = homeLogoImage;
    this.homeSubtitleText = homeSubtitleText;
    this.homeSyncText = homeSyncText;
    this.logoutButton = logoutButton;
    this.openAuditButton = openAuditButton;
    this.openAuditIcon = openAuditIcon;
    this.openAuditLabel = openAuditLabel;
    this.openCommunicationButton = openCommunicationButton;
    this.openCommunicationIcon = openCommunicationIcon;
    this.openCommunicationLabel = openCommunicationLabel;
    this.openGlobalStatisticsButton = openGlobalStatisticsButton;
    this.openGlobalStatisticsIcon = openGlobalStatisticsIcon;
    this.openGlobalStatisticsLabel = openGlobalStatisticsLabel;
    this.openIdeaBoxButton = openIdeaBoxButton;
    this.openIdeaBoxIcon = openIdeaBoxIcon;
    this.openIdeaBoxLabel = openIdeaBoxLabel;
    this.openInstallationChangesButton = openInstallationChangesButton;
    this.openInstallationChangesIcon = openInstallationChangesIcon;
    this.openInstallationChangesLabel = openInstallationChangesLabel;
    this.openInstallationsButton = openInstallationsButton;
    this.openInstallationsIcon = openInstallationsIcon;
    this.openInstallationsLabel = openInstallationsLabel;
    this.openLeaveRequestsButton = openLeaveRequestsButton;
    this.openLeaveRequestsIcon = openLeaveRequestsIcon;
    this.openLeaveRequestsLabel = openLeaveRequestsLabel;
    this.openMaintenanceButton = openMaintenanceButton;
    this.openMaintenanceIcon = openMaintenanceIcon;
    this.openMaintenanceLabel = openMaintenanceLabel;
    this.openMaintenanceSummaryButton = openMaintenanceSummaryButton;
    this.openMaintenanceSummaryIcon = openMaintenanceSummaryIcon;
    this.openMaintenanceSummaryLabel = openMaintenanceSummaryLabel;
    this.openPlanningButton = openPlanningButton;
    this.openPlanningIcon = openPlanningIcon;
    this.openPlanningLabel = openPlanningLabel;
    this.openSettingsButton = openSettingsButton;
    this.openSettingsIcon = openSettingsIcon;
    this.openSettingsLabel = openSettingsLabel;
    this.openStatisticsButton = openStatisticsButton;
    this.openStatisticsIcon = openStatisticsIcon;
    this.openStatisticsLabel = openStatisticsLabel;
    this.openStockButton = openStockButton;
    this.openStockIcon = openStockIcon;
    this.openStockLabel = openStockLabel;
    this.openTechnicianButton = openTechnicianButton;
    this.openTechnicianIcon = openTechnicianIcon;
    this.openTechnicianLabel = openTechnicianLabel;
    this.openUpdateSettingsButton = openUpdateSettingsButton;
    this.syncAllButton = syncAllButton;
    this.syncAllProgressContainer = syncAllProgressContainer;
    this.syncAllProgressIndicator = syncAllProgressIndicator;
    this.syncAllProgressText = syncAllProgressText;
    this.technicianInterventionBadge = technicianInterventionBadge;
    this.upcomingUpdatesButton = upcomingUpdatesButton;
    this.updateBannerCard = updateBannerCard;
    this.updateBannerText = updateBannerText;
    // Every field is set at this point. The constructor calls no view method, so building a
    // binding changes nothing in the layout.
    this.userInfoText = userInfoText;
  }

  /**
   * Returns the stored ScrollView and narrows the View return type of ViewBinding.getRoot. Callers
   * can therefore use the result as a ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attachment, so the returned root
   * has no parent. With a null parent, LayoutInflater does not create layout params from the root
   * element of the layout.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Any given parent is passed to LayoutInflater with attachToRoot false. This lets the inflater
   * build layout params that suit that parent without adding the view. Attaching, when asked for,
   * is then done by hand below.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout root itself rather than the
    // parent. bind needs that root to find the child ids and to cast it to ScrollView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly. A
    // null parent with attachToParent true fails at this call.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a required view is missing, the NullPointerException
    // is thrown with the root already added to parent.
    return bind(root);
  }

  /**
   * Accepts a root inflated by any means and checks that it holds every required id. The root must
   * also be a ScrollView. That cast runs only after all lookups succeed, so when an id is missing
   * the missing-id error is reported first.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // The label marks a block whose normal exit is the return statement. A break from any failed
    // lookup skips the constructor call and lands on the code after the block, with id still
    // holding the id that failed. The String of the same name below does not clash, because Java
    // keeps labels and variables in separate namespaces.
    missingId: {
      // Lookups run in a fixed order, which is also alphabetical by field name. When several views
      // are missing, only the first in this order is reported: if both homeSyncText and
      // userInfoText are absent, the message names homeSyncText.
      id = R.id.communicationUnreadBadge;
      // findChildViewById returns null when no view under rootView carries the id. Its generic
      // result is assigned straight to the declared type, so a view with the right id but an
      // unrelated class fails here with a ClassCastException instead of the missing-view error.
      TextView communicationUnreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (communicationUnreadBadge == null) {
        break missingId;
      }

      id = R.id.homeLogoImage;
      ImageView homeLogoImage = ViewBindings.findChildViewById(rootView, id);
      if (homeLogoImage == null) {
        break missingId;
      }

      id = R.id.homeSubtitleText;
      TextView homeSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeSubtitleText == null) {
        break missingId;
      }

      id = R.id.homeSyncText;
      TextView homeSyncText = ViewBindings.findChildViewById(rootView, id);
      if (homeSyncText == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      // The card triples start here. Each card, its icon and its label are looked up on their own,
      // so a layout that keeps a card but drops its label still fails binding.
      id = R.id.openAuditButton;
      MaterialCardView openAuditButton = ViewBindings.findChildViewById(rootView, id);
      if (openAuditButton == null) {
        break missingId;
      }

      id = R.id.openAuditIcon;
      ImageView openAuditIcon = ViewBindings.findChildViewById(rootView, id);
      if (openAuditIcon == null) {
        break missingId;
      }

      id = R.id.openAuditLabel;
      TextView openAuditLabel = ViewBindings.findChildViewById(rootView, id);
      if (openAuditLabel == null) {
        break missingId;
      }

      id = R.id.openCommunicationButton;
      MaterialCardView openCommunicationButton = ViewBindings.findChildViewById(rootView, id);
      if (openCommunicationButton == null) {
        break missingId;
      }

      id = R.id.openCommunicationIcon;
      ImageView openCommunicationIcon = ViewBindings.findChildViewById(rootView, id);
      if (openCommunicationIcon == null) {
        break missingId;
      }

      id = R.id.openCommunicationLabel;
      TextView openCommunicationLabel = ViewBindings.findChildViewById(rootView, id);
      if (openCommunicationLabel == null) {
        break missingId;
      }

      id = R.id.openGlobalStatisticsButton;
      MaterialCardView openGlobalStatisticsButton = ViewBindings.findChildViewById(rootView, id);
      if (openGlobalStatisticsButton == null) {
        break missingId;
      }

      id = R.id.openGlobalStatisticsIcon;
      ImageView openGlobalStatisticsIcon = ViewBindings.findChildViewById(rootView, id);
      if (openGlobalStatisticsIcon == null) {
        break missingId;
      }

      id = R.id.openGlobalStatisticsLabel;
      TextView openGlobalStatisticsLabel = ViewBindings.findChildViewById(rootView, id);
      if (openGlobalStatisticsLabel == null) {
        break missingId;
      }

      id = R.id.openIdeaBoxButton;
      MaterialCardView openIdeaBoxButton = ViewBindings.findChildViewById(rootView, id);
      if (openIdeaBoxButton == null) {
        break missingId;
      }

      id = R.id.openIdeaBoxIcon;
      ImageView openIdeaBoxIcon = ViewBindings.findChildViewById(rootView, id);
      if (openIdeaBoxIcon == null) {
        break missingId;
      }

      id = R.id.openIdeaBoxLabel;
      TextView openIdeaBoxLabel = ViewBindings.findChildViewById(rootView, id);
      if (openIdeaBoxLabel == null) {
        break missingId;
      }

      id = R.id.openInstallationChangesButton;
      MaterialCardView openInstallationChangesButton = ViewBindings.findChildViewById(rootView, id);
      if (openInstallationChangesButton == null) {
        break missingId;
      }

      id = R.id.openInstallationChangesIcon;
      ImageView openInstallationChangesIcon = ViewBindings.findChildViewById(rootView, id);
      if (openInstallationChangesIcon == null) {
        break missingId;
      }

      id = R.id.openInstallationChangesLabel;
      TextView openInstallationChangesLabel = ViewBindings.findChildViewById(rootView, id);
      if (openInstallationChangesLabel == null) {
        break missingId;
      }

      id = R.id.openInstallationsButton;
      MaterialCardView openInstallationsButton = ViewBindings.findChildViewById(rootView, id);
      if (openInstallationsButton == null) {
        break missingId;
      }

      id = R.id.openInstallationsIcon;
      ImageView openInstallationsIcon = ViewBindings.findChildViewById(rootView, id);
      if (openInstallationsIcon == null) {
        break missingId;
      }

      id = R.id.openInstallationsLabel;
      TextView openInstallationsLabel = ViewBindings.findChildViewById(rootView, id);
      if (openInstallationsLabel == null) {
        break missingId;
      }

      id = R.id.openLeaveRequestsButton;
      MaterialCardView openLeaveRequestsButton = ViewBindings.findChildViewById(rootView, id);
      if (openLeaveRequestsButton == null) {
        break missingId;
      }

      id = R.id.openLeaveRequestsIcon;
      ImageView openLeaveRequestsIcon = ViewBindings.findChildViewById(rootView, id);
      if (openLeaveRequestsIcon == null) {
        break missingId;
      }

      id = R.id.openLeaveRequestsLabel;
      TextView openLeaveRequestsLabel = ViewBindings.findChildViewById(rootView, id);
      if (openLeaveRequestsLabel == null) {
        break missingId;
      }

      id = R.id.openMaintenanceButton;
      MaterialCardView openMaintenanceButton = ViewBindings.findChildViewById(rootView, id);
      if (openMaintenanceButton == null) {
        break missingId;
      }

      id = R.id.openMaintenanceIcon;
      ImageView openMaintenanceIcon = ViewBindings.findChildViewById(rootView, id);
      if (openMaintenanceIcon == null) {
        break missingId;
      }

      id = R.id.openMaintenanceLabel;
      TextView openMaintenanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (openMaintenanceLabel == null) {
        break missingId;
      }

      id = R.id.openMaintenanceSummaryButton;
      MaterialCardView openMaintenanceSummaryButton = ViewBindings.findChildViewById(rootView, id);
      if (openMaintenanceSummaryButton == null) {
        break missingId;
      }

      id = R.id.openMaintenanceSummaryIcon;
      ImageView openMaintenanceSummaryIcon = ViewBindings.findChildViewById(rootView, id);
      if (openMaintenanceSummaryIcon == null) {
        break missingId;
      }

      id = R.id.openMaintenanceSummaryLabel;
      TextView openMaintenanceSummaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (openMaintenanceSummaryLabel == null) {
        break missingId;
      }

      id = R.id.openPlanningButton;
      MaterialCardView openPlanningButton = ViewBindings.findChildViewById(rootView, id);
      if (openPlanningButton == null) {
        break missingId;
      }

      id = R.id.openPlanningIcon;
      ImageView openPlanningIcon = ViewBindings.findChildViewById(rootView, id);
      if (openPlanningIcon == null) {
        break missingId;
      }

      id = R.id.openPlanningLabel;
      TextView openPlanningLabel = ViewBindings.findChildViewById(rootView, id);
      if (openPlanningLabel == null) {
        break missingId;
      }

      id = R.id.openSettingsButton;
      MaterialCardView openSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openSettingsButton == null) {
        break missingId;
      }

      id = R.id.openSettingsIcon;
      ImageView openSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (openSettingsIcon == null) {
        break missingId;
      }

      id = R.id.openSettingsLabel;
      TextView openSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (openSettingsLabel == null) {
        break missingId;
      }

      id = R.id.openStatisticsButton;
      MaterialCardView openStatisticsButton = ViewBindings.findChildViewById(rootView, id);
      if (openStatisticsButton == null) {
        break missingId;
      }

      id = R.id.openStatisticsIcon;
      ImageView openStatisticsIcon = ViewBindings.findChildViewById(rootView, id);
      if (openStatisticsIcon == null) {
        break missingId;
      }

      id = R.id.openStatisticsLabel;
      TextView openStatisticsLabel = ViewBindings.findChildViewById(rootView, id);
      if (openStatisticsLabel == null) {
        break missingId;
      }

      id = R.id.openStockButton;
      MaterialCardView openStockButton = ViewBindings.findChildViewById(rootView, id);
      if (openStockButton == null) {
        break missingId;
      }

      id = R.id.openStockIcon;
      ImageView openStockIcon = ViewBindings.findChildViewById(rootView, id);
      if (openStockIcon == null) {
        break missingId;
      }

      id = R.id.openStockLabel;
      TextView openStockLabel = ViewBindings.findChildViewById(rootView, id);
      if (openStockLabel == null) {
        break missingId;
      }

      id = R.id.openTechnicianButton;
      MaterialCardView openTechnicianButton = ViewBindings.findChildViewById(rootView, id);
      if (openTechnicianButton == null) {
        break missingId;
      }

      id = R.id.openTechnicianIcon;
      ImageView openTechnicianIcon = ViewBindings.findChildViewById(rootView, id);
      if (openTechnicianIcon == null) {
        break missingId;
      }

      id = R.id.openTechnicianLabel;
      TextView openTechnicianLabel = ViewBindings.findChildViewById(rootView, id);
      if (openTechnicianLabel == null) {
        break missingId;
      }

      // From here to the end, the lookups cover single views that sit outside the card triples, in
      // the same alphabetical order.
      id = R.id.openUpdateSettingsButton;
      MaterialButton openUpdateSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openUpdateSettingsButton == null) {
        break missingId;
      }

      id = R.id.syncAllButton;
      MaterialButton syncAllButton = ViewBindings.findChildViewById(rootView, id);
      if (syncAllButton == null) {
        break missingId;
      }

      id = R.id.syncAllProgressContainer;
      LinearLayout syncAllProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (syncAllProgressContainer == null) {
        break missingId;
      }

      id = R.id.syncAllProgressIndicator;
      LinearProgressIndicator syncAllProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (syncAllProgressIndicator == null) {
        break missingId;
      }

      id = R.id.syncAllProgressText;
      TextView syncAllProgressText = ViewBindings.findChildViewById(rootView, id);
      if (syncAllProgressText == null) {
        break missingId;
      }

      id = R.id.technicianInterventionBadge;
      TextView technicianInterventionBadge = ViewBindings.findChildViewById(rootView, id);
      if (technicianInterventionBadge == null) {
        break missingId;
      }

      // The view found here has to be an UpcomingUpdatesButton for the assignment to succeed.
      // Replacing it in the layout with a plain button makes binding throw.
      id = R.id.upcomingUpdatesButton;
      UpcomingUpdatesButton upcomingUpdatesButton = ViewBindings.findChildViewById(rootView, id);
      if (upcomingUpdatesButton == null) {
        break missingId;
      }

      id = R.id.updateBannerCard;
      MaterialCardView updateBannerCard = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerCard == null) {
        break missingId;
      }

      id = R.id.updateBannerText;
      TextView updateBannerText = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerText == null) {
        break missingId;
      }

      // Last lookup. Once it passes, every local declared in the block is non-null, and control
      // can reach only the return below.
      id = R.id.userInfoText;
      TextView userInfoText = ViewBindings.findChildViewById(rootView, id);
      if (userInfoText == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after all lookups. A root of the wrong class that
      // has every id throws ClassCastException at this point, while a root that lacks an id throws
      // the NullPointerException after the block and never gets this far.
      return new ActivityMainBinding((ScrollView) rootView, communicationUnreadBadge,
          homeLogoImage, homeSubtitleText, homeSyncText, logoutButton, openAuditButton,
          openAuditIcon, openAuditLabel, openCommunicationButton, openCommunicationIcon,
          openCommunicationLabel, openGlobalStatisticsButton, openGlobalStatisticsIcon,
          openGlobalStatisticsLabel, openIdeaBoxButton, openIdeaBoxIcon, openIdeaBoxLabel,
          openInstallationChangesButton, openInstallationChangesIcon, openInstallationChangesLabel,
          openInstallationsButton, openInstallationsIcon, openInstallationsLabel,
          openLeaveRequestsButton, openLeaveRequestsIcon, openLeaveRequestsLabel,
          openMaintenanceButton, openMaintenanceIcon, openMaintenanceLabel,
          openMaintenanceSummaryButton, openMaintenanceSummaryIcon, openMaintenanceSummaryLabel,
          openPlanningButton, openPlanningIcon, openPlanningLabel, openSettingsButton,
          openSettingsIcon, openSettingsLabel, openStatisticsButton, openStatisticsIcon,
          openStatisticsLabel, openStockButton, openStockIcon, openStockLabel, openTechnicianButton,
          openTechnicianIcon, openTechnicianLabel, openUpdateSettingsButton, syncAllButton,
          syncAllProgressContainer, syncAllProgressIndicator, syncAllProgressText,
          technicianInterventionBadge, upcomingUpdatesButton, updateBannerCard, updateBannerText,
          userInfoText);
    }
    // Turns the numeric id of the first missing view into its full resource name, in the form
    // package:type/entry, for example "com.solbevan.mobile:id/logoutButton" when logoutButton is
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException stands in for the null the lookup returned. The message names the
    // first missing view in lookup order, such as "Missing required view with ID:
    // com.solbevan.mobile:id/logoutButton".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
