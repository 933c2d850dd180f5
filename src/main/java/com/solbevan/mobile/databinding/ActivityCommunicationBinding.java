/*
 * Holds direct, typed references to the views of the activity_communication layout so callers
 * reach each view without their own lookups. The inflate methods build the view tree from that
 * layout and pass its root to bind. bind searches beneath the root for each required ID in a fixed
 * order. It then either builds a binding through the private constructor or throws, naming the ID
 * that failed. Instances share no state: each successful inflate or bind call returns a fresh
 * object whose fields never change afterwards.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solbevan.mobile.R;

/**
 * The constructor is private, so bind is the only way to obtain an instance. Every instance has
 * therefore passed all of bind's lookups, and callers can use any field without a null check.
 */
public final class ActivityCommunicationBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed ConstraintLayout because bind casts
   * the root to that class, so a root of any other class fails in bind rather than later.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton addMemberButton;

  /**
   * Only the view reference is held; the binding sets no adapter and no listener on this Spinner,
   * so whatever entries it shows come from the layout or from the caller.
   */
  @NonNull
  public final Spinner addMemberSpinner;

  @NonNull
  public final MaterialButton aiAskButton;

  @NonNull
  public final TextView aiErrorText;

  @NonNull
  public final TextView aiFolderEmptyText;

  @NonNull
  public final Spinner aiFolderSpinner;

  @NonNull
  public final TextView aiPermissionHintText;

  @NonNull
  public final ProgressBar aiQueryProgress;

  @NonNull
  public final TextInputEditText aiQuestionInput;

  @NonNull
  public final LinearLayout aiReportsFieldsContainer;

  @NonNull
  public final TextView aiResponseText;

  @NonNull
  public final LinearLayout aiSectionContainer;

  @NonNull
  public final Spinner aiSourceSpinner;

  @NonNull
  public final TextInputEditText aiYearInput;

  /**
   * The outer TextInputLayout and the edit text inside it are bound under separate IDs and checked
   * separately, so dropping either ID from the layout makes bind fail even if the other is still
   * present.
   */
  @NonNull
  public final TextInputLayout aiYearInputLayout;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final LinearLayout bottomNavBar;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final MaterialButton createDirectButton;

  @NonNull
  public final MaterialButton createGroupConfirmButton;

  @NonNull
  public final MaterialCardView createGroupFormCard;

  @NonNull
  public final LinearLayout createGroupMembersContainer;

  @NonNull
  public final TextView createGroupMembersLabel;

  @NonNull
  public final TextInputEditText createGroupNameInput;

  @NonNull
  public final MaterialButton createGroupToggleButton;

  @NonNull
  public final TextView directoryEmptyText;

  /**
   * The binding attaches neither an adapter nor a layout manager to this RecyclerView, and the
   * list displays nothing until the caller sets both.
   */
  @NonNull
  public final RecyclerView directoryRecycler;

  @NonNull
  public final LinearLayout directorySectionContainer;

  @NonNull
  public final TextView documentsEmptyText;

  @NonNull
  public final RecyclerView documentsRecycler;

  @NonNull
  public final LinearLayout documentsSectionContainer;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout groupAddMemberRow;

  @NonNull
  public final RecyclerView groupMembersRecycler;

  @NonNull
  public final MaterialCardView groupSettingsCard;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final LinearLayout messageComposerRow;

  @NonNull
  public final TextInputEditText messageInput;

  @NonNull
  public final TextView messagesEmptyText;

  @NonNull
  public final RecyclerView messagesRecycler;

  @NonNull
  public final MaterialButton quickArchiveButton;

  /**
   * bind assigns the view found under this ID straight to SwipeRefreshLayout, so the layout
   * element must be that class or a subclass. Any other class raises ClassCastException during
   * bind instead of the missing-view error.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final TextInputEditText searchInput;

  /**
   * As with the year field, the wrapper and its inner search edit text are separate required IDs,
   * and each must be present for bind to succeed.
   */
  @NonNull
  public final TextInputLayout searchInputLayout;

  @NonNull
  public final LinearLayout searchRow;

  @NonNull
  public final TextView sectionDescriptionText;

  @NonNull
  public final LinearLayout selectionActionsRow;

  @NonNull
  public final MaterialButton selectionCancelButton;

  @NonNull
  public final TextView selectionCountText;

  @NonNull
  public final MaterialButton selectionDeleteButton;

  @NonNull
  public final MaterialButton selectionForwardButton;

  @NonNull
  public final MaterialButton sendMessageButton;

  @NonNull
  public final MaterialButton tabAiButton;

  @NonNull
  public final MaterialButton tabArchivesButton;

  @NonNull
  public final MaterialButton tabChatButton;

  @NonNull
  public final MaterialButton tabDirectoryButton;

  @NonNull
  public final MaterialButton tabDocumentsButton;

  @NonNull
  public final MaterialButton tabGroupsButton;

  /**
   * Declared as ImageButton rather than MaterialButton, unlike the other button fields here. Code
   * treating it as a MaterialButton would need a cast that the layout may not support.
   */
  @NonNull
  public final ImageButton threadActionsMenuButton;

  @NonNull
  public final MaterialCardView threadDetailCard;

  @NonNull
  public final TextView threadDetailTitleText;

  @NonNull
  public final TextView threadsEmptyText;

  /**
   * Like the other RecyclerView fields, this is a bare reference; adapters, layout managers and
   * scroll listeners are all the caller's job.
   */
  @NonNull
  public final RecyclerView threadsRecycler;

  @NonNull
  public final LinearLayout threadsSectionContainer;

  @NonNull
  public final TextView titleText;

  /**
   * The fields, the constructor parameters and the lookups in bind all follow the same
   * alphabetical order. Keeping them aligned makes it easy to check that a view added to one list
   * is added to the other two.
   */
  @NonNull
  public final LinearLayout topBar;

  /**
   * Takes every view positionally. Many neighbouring parameters share a type, for example
   * aiErrorText and aiFolderEmptyText are both TextView, so swapping two arguments at the call in
   * bind would still compile but would store each view in the other's field.
   */
  private ActivityCommunicationBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton addMemberButton, @NonNull Spinner addMemberSpinner,
      @NonNull MaterialButton aiAskButton, @NonNull TextView aiErrorText,
      @NonNull TextView aiFolderEmptyText, @NonNull Spinner aiFolderSpinner,
      @NonNull TextView aiPermissionHintText, @NonNull ProgressBar aiQueryProgress,
      @NonNull TextInputEditText aiQuestionInput, @NonNull LinearLayout aiReportsFieldsContainer,
      @NonNull TextView aiResponseText, @NonNull LinearLayout aiSectionContainer,
      @NonNull Spinner aiSourceSpinner, @NonNull TextInputEditText aiYearInput,
      @NonNull TextInputLayout aiYearInputLayout, @NonNull MaterialButton backButton,
      @NonNull LinearLayout bottomNavBar, @NonNull LinearLayout contentContainer,
      @NonNull MaterialButton createDirectButton, @NonNull MaterialButton createGroupConfirmButton,
      @NonNull MaterialCardView createGroupFormCard,
      @NonNull LinearLayout createGroupMembersContainer,
      @NonNull TextView createGroupMembersLabel, @NonNull TextInputEditText createGroupNameInput,
      @NonNull MaterialButton createGroupToggleButton, @NonNull TextView directoryEmptyText,
      @NonNull RecyclerView directoryRecycler, @NonNull LinearLayout directorySectionContainer,
      @NonNull TextView documentsEmptyText, @NonNull RecyclerView documentsRecycler,
      @NonNull LinearLayout documentsSectionContainer, @NonNull MaterialCardView errorCard,
      @NonNull TextView errorText, @NonNull LinearLayout groupAddMemberRow,
      @NonNull RecyclerView groupMembersRecycler, @NonNull MaterialCardView groupSettingsCard,
      @NonNull ProgressBar loadingProgress, @NonNull LinearLayout messageComposerRow,
      @NonNull TextInputEditText messageInput, @NonNull TextView messagesEmptyText,
      @NonNull RecyclerView messagesRecycler, @NonNull MaterialButton quickArchiveButton,
      @NonNull SwipeRefreshLayout refreshLayout, @NonNull TextInputEditText searchInput,
      @NonNull TextInputLayout searchInputLayout, @NonNull LinearLayout searchRow,
      @NonNull TextView sectionDescriptionText, @NonNull LinearLayout selectionActionsRow,
      @NonNull MaterialButton selectionCancelButton, @NonNull TextView selectionCountText,
      @NonNull MaterialButton selectionDeleteButton,
      @NonNull MaterialButton selectionForwardButton, @NonNull MaterialButton sendMessageButton,
      @NonNull MaterialButton tabAiButton, @NonNull MaterialButton tabArchivesButton,
      @NonNull MaterialButton tabChatButton, @NonNull MaterialButton tabDirectoryButton,
      @NonNull MaterialButton tabDocumentsButton, @NonNull MaterialButton tabGroupsButton,
      @NonNull ImageButton threadActionsMenuButton, @NonNull MaterialCardView threadDetailCard,
      @NonNull TextView threadDetailTitleText, @NonNull TextView threadsEmptyText,
      @NonNull RecyclerView threadsRecycler, @NonNull LinearLayout threadsSectionContainer,
      @NonNull TextView titleText, @NonNull LinearLayout topBar) {
    // Plain assignments with no checks of their own. The non-null guarantee comes entirely from
    // bind, which calls this constructor only after every lookup has returned a view.
    this.rootView = rootView;
    this.addMemberButton = addMemberButton;
    this.addMemberSpinner = addMemberSpinner;
    this.aiAskButton = aiAskButton;
    this.aiErrorText = aiErrorText;
    this.aiFolderEmptyText = aiFolderEmptyText;
    this.aiFolderSpinner = aiFolderSpinner;
    this.aiPermissionHintText = aiPermissionHintText;
    this.aiQueryProgress = aiQueryProgress;
    this.aiQuestionInput = aiQuestionInput;
    this.aiReportsFieldsContainer = aiReportsFieldsContainer;
    this.aiResponseText = aiResponseText;
    this.aiSectionContainer = aiSectionContainer;
    this.aiSourceSpinner = aiSourceSpinner;
    this.aiYearInput = aiYearInput;
    this.aiYearInputLayout = aiYearInputLayout;
    this.backButton = backButton;
    this.bottomNavBar = bottomNavBar;
    this.contentContainer = contentContainer;
    this.createDirectButton = createDirectButton;
    this.createGroupConfirmButton = createGroupConfirmButton;
    this.createGroupFormCard = createGroupFormCard;
    this.createGroupMembersContainer = createGroupMembersContainer;
    this.createGroupMembersLabel = createGroupMembersLabel;
    this.createGroupNameInput = createGroupNameInput;
    this.createGroupToggleButton = createGroupToggleButton;
    this.directoryEmptyText = directoryEmptyText;
    this.directoryRecycler = directoryRecycler;
    this.directorySectionContainer = directorySectionContainer;
    this.documentsEmptyText = documentsEmptyText;
    this.documentsRecycler = documentsRecycler;
    this.documentsSectionContainer = documentsSectionContainer;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.groupAddMemberRow = groupAddMemberRow;
    this.groupMembersRecycler = groupMembersRecycler;
    this.groupSettingsCard = groupSettingsCard;
    this.loadingProgress = loadingProgress;
    this.messageComposerRow = messageComposerRow;
    this.messageInput = messageInput;
    this.messagesEmptyText = messagesEmptyText;
    this.messagesRecycler = messagesRecycler;
    this.quickArchiveButton = quickArchiveButton;
    this.refreshLayout = refreshLayout;
    this.searchInput = searchInput;
    this.searchInputLayout = searchInputLayout;
    this.searchRow = searchRow;
    this.sectionDescriptionText = sectionDescriptionText;
    this.selectionActionsRow = selectionActionsRow;
    this.selectionCancelButton = selectionCancelButton;
    this.selectionCountText = selectionCountText;
    this.selectionDeleteButton = selectionDeleteButton;
    this.selectionForwardButton = selectionForwardButton;
    this.sendMessageButton = sendMessageButton;
    this.tabAiButton = tabAiButton;
    this.tabArchivesButton = tabArchivesButton;
    this.tabChatButton = tabChatButton;
    this.tabDirectoryButton = tabDirectoryButton;
    this.tabDocumentsButton = tabDocumentsButton;
    this.tabGroupsButton = tabGroupsButton;
    this.threadActionsMenuButton = threadActionsMenuButton;
    this.threadDetailCard = threadDetailCard;
    this.threadDetailTitleText = threadDetailTitleText;
    this.threadsEmptyText = threadsEmptyText;
    this.threadsRecycler = threadsRecycler;
    this.threadsSectionContainer = threadsSectionContainer;
    this.titleText = titleText;
    this.topBar = topBar;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout. It returns the same root object on
   * every call, the one bind received and cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching. The root is returned with no parent and with no
   * layout params derived from one, so the caller must place it somewhere before it appears on
   * screen.
   */
  @NonNull
  public static ActivityCommunicationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it is used during inflation even if attachToParent is false. With
   * attachToParent true the parent must not be null, because the root is added to it directly.
   */
  @NonNull
  public static ActivityCommunicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, even when the caller asked to attach. With
    // true, LayoutInflater would return the parent instead of the layout's own root, and bind
    // would then search the wrong view. A non-null parent still supplies layout params for the
    // root here.
    View root = inflater.inflate(R.layout.activity_communication, parent, false);
    // Attaching is done by hand after inflation, so the view handed to bind is always the layout
    // root. For example, inflate(inflater, container, true) adds the new root as the last child of
    // container and still binds against that root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a failed lookup throws only after the root is already in
    // the parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree contains the required IDs, not only one produced by inflate
   * here. It fails with NullPointerException when an ID is absent. It fails with
   * ClassCastException when a found view has another class than its field, or when the root itself
   * is not a ConstraintLayout.
   */
  @NonNull
  public static ActivityCommunicationBinding bind(@NonNull View rootView) {
    // Look up every required view; the first one missing is reported by its ID.
    int id;
    // The labelled block gives a single exit for every failed lookup. id is set before each
    // search, so when a break leaves the block, id still holds the ID that was being searched for.
    // The label shares its name with the String local declared after the block; Java keeps labels
    // and variables in separate namespaces, so both are legal.
    missingId: {
      id = R.id.addMemberButton;
      // findChildViewById searches the children of rootView and their subtrees and returns null
      // when nothing there carries the ID. The generic result is assigned to the declared type,
      // which is where a class mismatch would surface.
      MaterialButton addMemberButton = ViewBindings.findChildViewById(rootView, id);
      if (addMemberButton == null) {
        // Breaking skips every later lookup and the return, and control goes to the code after the
        // block that turns id into an exception.
        break missingId;
      }

      // Worked case: addMemberButton is found but this spinner is not. id equals
      // R.id.addMemberSpinner when the break runs, so the exception names addMemberSpinner even if
      // views checked later are also missing.
      id = R.id.addMemberSpinner;
      Spinner addMemberSpinner = ViewBindings.findChildViewById(rootView, id);
      if (addMemberSpinner == null) {
        break missingId;
      }

      id = R.id.aiAskButton;
      MaterialButton aiAskButton = ViewBindings.findChildViewById(rootView, id);
      if (aiAskButton == null) {
        break missingId;
      }

      id = R.id.aiErrorText;
      TextView aiErrorText = ViewBindings.findChildViewById(rootView, id);
      if (aiErrorText == null) {
        break missingId;
      }

      id = R.id.aiFolderEmptyText;
      TextView aiFolderEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (aiFolderEmptyText == null) {
        break missingId;
      }

      id = R.id.aiFolderSpinner;
      Spinner aiFolderSpinner = ViewBindings.findChildViewById(rootView, id);
      if (aiFolderSpinner == null) {
        break missingId;
      }

      id = R.id.aiPermissionHintText;
      TextView aiPermissionHintText = ViewBindings.findChildViewById(rootView, id);
      if (aiPermissionHintText == null) {
        break missingId;
      }

      // A ProgressBar is required like any other view; nothing here sets its visibility or
      // progress, so its initial state comes from the layout.
      id = R.id.aiQueryProgress;
      ProgressBar aiQueryProgress = ViewBindings.findChildViewById(rootView, id);
      if (aiQueryProgress == null) {
        break missingId;
      }

      id = R.id.aiQuestionInput;
      TextInputEditText aiQuestionInput = ViewBindings.findChildViewById(rootView, id);
      if (aiQuestionInput == null) {
        break missingId;
      }

      id = R.id.aiReportsFieldsContainer;
      LinearLayout aiReportsFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (aiReportsFieldsContainer == null) {
        break missingId;
      }

      id = R.id.aiResponseText;
      TextView aiResponseText = ViewBindings.findChildViewById(rootView, id);
      if (aiResponseText == null) {
        break missingId;
      }

      id = R.id.aiSectionContainer;
      LinearLayout aiSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (aiSectionContainer == null) {
        break missingId;
      }

      id = R.id.aiSourceSpinner;
      Spinner aiSourceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (aiSourceSpinner == null) {
        break missingId;
      }

      id = R.id.aiYearInput;
      TextInputEditText aiYearInput = ViewBindings.findChildViewById(rootView, id);
      if (aiYearInput == null) {
        break missingId;
      }

      // The wrapper is looked up only after the edit text nested inside it. Order does not affect
      // success, because each search covers the whole tree below the root, but it decides which ID
      // is named when both are missing.
      id = R.id.aiYearInputLayout;
      TextInputLayout aiYearInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (aiYearInputLayout == null) {
        break missingId;
      }

      // The field order shows here too: a missing backButton is reported before any missing
      // bottomNavBar or later view, because the search stops at the first failure.
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottomNavBar;
      LinearLayout bottomNavBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavBar == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.createDirectButton;
      MaterialButton createDirectButton = ViewBindings.findChildViewById(rootView, id);
      if (createDirectButton == null) {
        break missingId;
      }

      id = R.id.createGroupConfirmButton;
      MaterialButton createGroupConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (createGroupConfirmButton == null) {
        break missingId;
      }

      id = R.id.createGroupFormCard;
      MaterialCardView createGroupFormCard = ViewBindings.findChildViewById(rootView, id);
      if (createGroupFormCard == null) {
        break missingId;
      }

      id = R.id.createGroupMembersContainer;
      LinearLayout createGroupMembersContainer = ViewBindings.findChildViewById(rootView, id);
      if (createGroupMembersContainer == null) {
        break missingId;
      }

      id = R.id.createGroupMembersLabel;
      TextView createGroupMembersLabel = ViewBindings.findChildViewById(rootView, id);
      if (createGroupMembersLabel == null) {
        break missingId;
      }

      id = R.id.createGroupNameInput;
      TextInputEditText createGroupNameInput = ViewBindings.findChildViewById(rootView, id);
      if (createGroupNameInput == null) {
        break missingId;
      }

      id = R.id.createGroupToggleButton;
      MaterialButton createGroupToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (createGroupToggleButton == null) {
        break missingId;
      }

      id = R.id.directoryEmptyText;
      TextView directoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (directoryEmptyText == null) {
        break missingId;
      }

      id = R.id.directoryRecycler;
      RecyclerView directoryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (directoryRecycler == null) {
        break missingId;
      }

      id = R.id.directorySectionContainer;
      LinearLayout directorySectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (directorySectionContainer == null) {
        break missingId;
      }

      id = R.id.documentsEmptyText;
      TextView documentsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (documentsEmptyText == null) {
        break missingId;
      }

      id = R.id.documentsRecycler;
      RecyclerView documentsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (documentsRecycler == null) {
        break missingId;
      }

      id = R.id.documentsSectionContainer;
      LinearLayout documentsSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (documentsSectionContainer == null) {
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

      id = R.id.groupAddMemberRow;
      LinearLayout groupAddMemberRow = ViewBindings.findChildViewById(rootView, id);
      if (groupAddMemberRow == null) {
        break missingId;
      }

      id = R.id.groupMembersRecycler;
      RecyclerView groupMembersRecycler = ViewBindings.findChildViewById(rootView, id);
      if (groupMembersRecycler == null) {
        break missingId;
      }

      id = R.id.groupSettingsCard;
      MaterialCardView groupSettingsCard = ViewBindings.findChildViewById(rootView, id);
      if (groupSettingsCard == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.messageComposerRow;
      LinearLayout messageComposerRow = ViewBindings.findChildViewById(rootView, id);
      if (messageComposerRow == null) {
        break missingId;
      }

      id = R.id.messageInput;
      TextInputEditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messagesEmptyText;
      TextView messagesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (messagesEmptyText == null) {
        break missingId;
      }

      id = R.id.messagesRecycler;
      RecyclerView messagesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (messagesRecycler == null) {
        break missingId;
      }

      id = R.id.quickArchiveButton;
      MaterialButton quickArchiveButton = ViewBindings.findChildViewById(rootView, id);
      if (quickArchiveButton == null) {
        break missingId;
      }

      // Views nested inside this SwipeRefreshLayout are still found by their own lookups, since
      // the search descends through every child subtree rather than looking only one level down.
      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.searchInput;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchInputLayout;
      TextInputLayout searchInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchInputLayout == null) {
        break missingId;
      }

      id = R.id.searchRow;
      LinearLayout searchRow = ViewBindings.findChildViewById(rootView, id);
      if (searchRow == null) {
        break missingId;
      }

      id = R.id.sectionDescriptionText;
      TextView sectionDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionDescriptionText == null) {
        break missingId;
      }

      id = R.id.selectionActionsRow;
      LinearLayout selectionActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (selectionActionsRow == null) {
        break missingId;
      }

      id = R.id.selectionCancelButton;
      MaterialButton selectionCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionCancelButton == null) {
        break missingId;
      }

      id = R.id.selectionCountText;
      TextView selectionCountText = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountText == null) {
        break missingId;
      }

      id = R.id.selectionDeleteButton;
      MaterialButton selectionDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionDeleteButton == null) {
        break missingId;
      }

      id = R.id.selectionForwardButton;
      MaterialButton selectionForwardButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionForwardButton == null) {
        break missingId;
      }

      id = R.id.sendMessageButton;
      MaterialButton sendMessageButton = ViewBindings.findChildViewById(rootView, id);
      if (sendMessageButton == null) {
        break missingId;
      }

      id = R.id.tabAiButton;
      MaterialButton tabAiButton = ViewBindings.findChildViewById(rootView, id);
      if (tabAiButton == null) {
        break missingId;
      }

      id = R.id.tabArchivesButton;
      MaterialButton tabArchivesButton = ViewBindings.findChildViewById(rootView, id);
      if (tabArchivesButton == null) {
        break missingId;
      }

      id = R.id.tabChatButton;
      MaterialButton tabChatButton = ViewBindings.findChildViewById(rootView, id);
      if (tabChatButton == null) {
        break missingId;
      }

      id = R.id.tabDirectoryButton;
      MaterialButton tabDirectoryButton = ViewBindings.findChildViewById(rootView, id);
      if (tabDirectoryButton == null) {
        break missingId;
      }

      id = R.id.tabDocumentsButton;
      MaterialButton tabDocumentsButton = ViewBindings.findChildViewById(rootView, id);
      if (tabDocumentsButton == null) {
        break missingId;
      }

      id = R.id.tabGroupsButton;
      MaterialButton tabGroupsButton = ViewBindings.findChildViewById(rootView, id);
      if (tabGroupsButton == null) {
        break missingId;
      }

      // Assigned as ImageButton; a MaterialButton in the layout would still pass, as
      // MaterialButton extends Button rather than ImageButton would not, so the layout must use
      // ImageButton or one of its subclasses for this ID.
      id = R.id.threadActionsMenuButton;
      ImageButton threadActionsMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (threadActionsMenuButton == null) {
        break missingId;
      }

      id = R.id.threadDetailCard;
      MaterialCardView threadDetailCard = ViewBindings.findChildViewById(rootView, id);
      if (threadDetailCard == null) {
        break missingId;
      }

      id = R.id.threadDetailTitleText;
      TextView threadDetailTitleText = ViewBindings.findChildViewById(rootView, id);
      if (threadDetailTitleText == null) {
        break missingId;
      }

      id = R.id.threadsEmptyText;
      TextView threadsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (threadsEmptyText == null) {
        break missingId;
      }

      id = R.id.threadsRecycler;
      RecyclerView threadsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (threadsRecycler == null) {
        break missingId;
      }

      id = R.id.threadsSectionContainer;
      LinearLayout threadsSectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (threadsSectionContainer == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Final lookup. Getting past this check means every declared field has a non-null view,
      // which is the only way to reach the return below.
      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all child lookups succeed, so a root of
      // the wrong class fails here with ClassCastException, not with the missing-view message. The
      // arguments must match the constructor's parameter order exactly.
      return new ActivityCommunicationBinding((ConstraintLayout) rootView, addMemberButton,
          addMemberSpinner, aiAskButton, aiErrorText, aiFolderEmptyText, aiFolderSpinner,
          aiPermissionHintText, aiQueryProgress, aiQuestionInput, aiReportsFieldsContainer,
          aiResponseText, aiSectionContainer, aiSourceSpinner, aiYearInput, aiYearInputLayout,
          backButton, bottomNavBar, contentContainer, createDirectButton, createGroupConfirmButton,
          createGroupFormCard, createGroupMembersContainer, createGroupMembersLabel,
          createGroupNameInput, createGroupToggleButton, directoryEmptyText, directoryRecycler,
          directorySectionContainer, documentsEmptyText, documentsRecycler,
          documentsSectionContainer, errorCard, errorText, groupAddMemberRow, groupMembersRecycler,
          groupSettingsCard, loadingProgress, messageComposerRow, messageInput, messagesEmptyText,
          messagesRecycler, quickArchiveButton, refreshLayout, searchInput, searchInputLayout,
          searchRow, sectionDescriptionText, selectionActionsRow, selectionCancelButton,
          selectionCountText, selectionDeleteButton, selectionForwardButton, sendMessageButton,
          tabAiButton, tabArchivesButton, tabChatButton, tabDirectoryButton, tabDocumentsButton,
          tabGroupsButton, threadActionsMenuButton, threadDetailCard, threadDetailTitleText,
          threadsEmptyText, threadsRecycler, threadsSectionContainer, titleText, topBar);
    }
    // Reached only through a break, with id naming the failed lookup. getResourceName returns the
    // full "package:type/entry" form, so a missing topBar gives a name ending in ":id/topBar".
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the absence as NullPointerException, with the resource name appended to a fixed
    // prefix. Callers that catch failures from bind or inflate need to catch this type and
    // ClassCastException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
