/*
 * Holds typed references to the views of the activity_idea_box layout. The inflate methods build
 * the view tree from that layout and pass its root to bind. bind looks up each of the 25 child
 * views by id and either returns a binding holding all of them or throws, naming the first id it
 * could not find. Fields are set once in the constructor and never change, so a binding stays tied
 * to the one tree it was bound to.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.solbevan.mobile.R;
import com.solbevan.mobile.presentation.shared.WrapContentRecyclerView;

/**
 * Final with a private constructor, so instances come only from bind or the inflate methods that
 * call it.
 */
public final class ActivityIdeaBoxBinding implements ViewBinding {
  /**
   * Root of the bound tree, typed as ConstraintLayout because bind casts the given view to that
   * type; getRoot returns it unchanged.
   */
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText acceptedBodyTemplateInput;

  @NonNull
  public final TextInputEditText acceptedSubjectTemplateInput;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialCardView configCard;

  @NonNull
  public final TextView configHintText;

  @NonNull
  public final TextView flashMessageText;

  @NonNull
  public final TextInputEditText ideaMessageInput;

  @NonNull
  public final TextInputEditText ideaTitleInput;

  @NonNull
  public final TextInputEditText implementedBodyTemplateInput;

  @NonNull
  public final TextInputEditText implementedSubjectTemplateInput;

  @NonNull
  public final TextView introText;

  @NonNull
  public final TextView myIdeasEmptyText;

  @NonNull
  public final WrapContentRecyclerView myIdeasRecycler;

  @NonNull
  public final TextView myIdeasTitleText;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final MaterialCardView requestCard;

  @NonNull
  public final TextView reviewIdeasEmptyText;

  @NonNull
  public final WrapContentRecyclerView reviewIdeasRecycler;

  @NonNull
  public final TextView reviewIdeasTitleText;

  @NonNull
  public final LinearLayout reviewSection;

  @NonNull
  public final MaterialButton saveIdeaConfigButton;

  @NonNull
  public final TextInputEditText submitBodyTemplateInput;

  @NonNull
  public final MaterialButton submitIdeaButton;

  @NonNull
  public final TextInputEditText submitSubjectTemplateInput;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Takes every view already resolved. Only bind calls it, and only after all lookups succeeded,
   * so no field of a built binding is null.
   */
  private ActivityIdeaBoxBinding(@NonNull androidx.constraintlayout.widget.ConstraintLayout rootView,
      @NonNull TextInputEditText acceptedBodyTemplateInput,
      @NonNull TextInputEditText acceptedSubjectTemplateInput, @NonNull MaterialButton backButton,
      @NonNull MaterialCardView configCard, @NonNull TextView configHintText,
      @NonNull TextView flashMessageText, @NonNull TextInputEditText ideaMessageInput,
      @NonNull TextInputEditText ideaTitleInput,
      @NonNull TextInputEditText implementedBodyTemplateInput,
      @NonNull TextInputEditText implementedSubjectTemplateInput, @NonNull TextView introText,
      @NonNull TextView myIdeasEmptyText, @NonNull WrapContentRecyclerView myIdeasRecycler,
      @NonNull TextView myIdeasTitleText, @NonNull MaterialButton refreshButton,
      @NonNull MaterialCardView requestCard, @NonNull TextView reviewIdeasEmptyText,
      @NonNull WrapContentRecyclerView reviewIdeasRecycler,
      @NonNull TextView reviewIdeasTitleText, @NonNull LinearLayout reviewSection,
      @NonNull MaterialButton saveIdeaConfigButton,
      @NonNull TextInputEditText submitBodyTemplateInput, @NonNull MaterialButton submitIdeaButton,
      @NonNull TextInputEditText submitSubjectTemplateInput, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.acceptedBodyTemplateInput = acceptedBodyTemplateInput;
    this.acceptedSubjectTemplateInput = acceptedSubjectTemplateInput;
    this.backButton = backButton;
    this.configCard = configCard;
    this.configHintText = configHintText;
    this.flashMessageText = flashMessageText;
    this.ideaMessageInput = ideaMessageInput;
    this.ideaTitleInput = ideaTitleInput;
    this.implementedBodyTemplateInput = implementedBodyTemplateInput;
    this.implementedSubjectTemplateInput = implementedSubjectTemplateInput;
    this.introText = introText;
    this.myIdeasEmptyText = myIdeasEmptyText;
    this.myIdeasRecycler = myIdeasRecycler;
    this.myIdeasTitleText = myIdeasTitleText;
    this.refreshButton = refreshButton;
    this.requestCard = requestCard;
    this.reviewIdeasEmptyText = reviewIdeasEmptyText;
    this.reviewIdeasRecycler = reviewIdeasRecycler;
    this.reviewIdeasTitleText = reviewIdeasTitleText;
    this.reviewSection = reviewSection;
    this.saveIdeaConfigButton = saveIdeaConfigButton;
    this.submitBodyTemplateInput = submitBodyTemplateInput;
    this.submitIdeaButton = submitIdeaButton;
    this.submitSubjectTemplateInput = submitSubjectTemplateInput;
    this.topBar = topBar;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout so callers get the concrete root type
   * without a cast.
   */
  @Override
  @NonNull
  public androidx.constraintlayout.widget.ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIdeaBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes from the XML are not resolved
    // against any container. The root stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIdeaBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when asked to attach. The parent, if given,
    // only supplies layout params for the root. Attaching is done by hand below so that bind
    // receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_idea_box, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree inflated from this layout, including one inflated elsewhere. The checks
   * run in alphabetical order of field name, so when several views are missing the error names the
   * first in that order. For example, with backButton and topBar both absent it reports
   * backButton.
   */
  @NonNull
  public static ActivityIdeaBoxBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // A labeled block lets each failed lookup jump straight to the throw below, with id still
    // holding the id that failed, so no view needs its own error path.
    missingId: {
      id = R.id.acceptedBodyTemplateInput;
      // ViewBindings.findChildViewById searches below rootView and returns null when no view has
      // the id. The assignment to the declared type relies on the layout giving this id to a view
      // of that type; a different type fails with ClassCastException.
      TextInputEditText acceptedBodyTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (acceptedBodyTemplateInput == null) {
        break missingId;
      }

      id = R.id.acceptedSubjectTemplateInput;
      TextInputEditText acceptedSubjectTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (acceptedSubjectTemplateInput == null) {
        break missingId;
      }

      id = R.id.backButton;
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

      id = R.id.flashMessageText;
      TextView flashMessageText = ViewBindings.findChildViewById(rootView, id);
      if (flashMessageText == null) {
        break missingId;
      }

      id = R.id.ideaMessageInput;
      TextInputEditText ideaMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (ideaMessageInput == null) {
        break missingId;
      }

      id = R.id.ideaTitleInput;
      TextInputEditText ideaTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (ideaTitleInput == null) {
        break missingId;
      }

      id = R.id.implementedBodyTemplateInput;
      TextInputEditText implementedBodyTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (implementedBodyTemplateInput == null) {
        break missingId;
      }

      id = R.id.implementedSubjectTemplateInput;
      TextInputEditText implementedSubjectTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (implementedSubjectTemplateInput == null) {
        break missingId;
      }

      id = R.id.introText;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.myIdeasEmptyText;
      TextView myIdeasEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (myIdeasEmptyText == null) {
        break missingId;
      }

      id = R.id.myIdeasRecycler;
      WrapContentRecyclerView myIdeasRecycler = ViewBindings.findChildViewById(rootView, id);
      if (myIdeasRecycler == null) {
        break missingId;
      }

      id = R.id.myIdeasTitleText;
      TextView myIdeasTitleText = ViewBindings.findChildViewById(rootView, id);
      if (myIdeasTitleText == null) {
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

      id = R.id.reviewIdeasEmptyText;
      TextView reviewIdeasEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (reviewIdeasEmptyText == null) {
        break missingId;
      }

      id = R.id.reviewIdeasRecycler;
      WrapContentRecyclerView reviewIdeasRecycler = ViewBindings.findChildViewById(rootView, id);
      if (reviewIdeasRecycler == null) {
        break missingId;
      }

      id = R.id.reviewIdeasTitleText;
      TextView reviewIdeasTitleText = ViewBindings.findChildViewById(rootView, id);
      if (reviewIdeasTitleText == null) {
        break missingId;
      }

      id = R.id.reviewSection;
      LinearLayout reviewSection = ViewBindings.findChildViewById(rootView, id);
      if (reviewSection == null) {
        break missingId;
      }

      id = R.id.saveIdeaConfigButton;
      MaterialButton saveIdeaConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (saveIdeaConfigButton == null) {
        break missingId;
      }

      id = R.id.submitBodyTemplateInput;
      TextInputEditText submitBodyTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (submitBodyTemplateInput == null) {
        break missingId;
      }

      id = R.id.submitIdeaButton;
      MaterialButton submitIdeaButton = ViewBindings.findChildViewById(rootView, id);
      if (submitIdeaButton == null) {
        break missingId;
      }

      id = R.id.submitSubjectTemplateInput;
      TextInputEditText submitSubjectTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (submitSubjectTemplateInput == null) {
        break missingId;
      }

      id = R.id.topBar;
      // This is the last check. Reaching the return below means all 25 lookups found their view.
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout. A tree with another root
      // type throws ClassCastException here even though every child was found.
      return new ActivityIdeaBoxBinding((androidx.constraintlayout.widget.ConstraintLayout) rootView,
          acceptedBodyTemplateInput, acceptedSubjectTemplateInput, backButton, configCard,
          configHintText, flashMessageText, ideaMessageInput, ideaTitleInput,
          implementedBodyTemplateInput, implementedSubjectTemplateInput, introText, myIdeasEmptyText,
          myIdeasRecycler, myIdeasTitleText, refreshButton, requestCard, reviewIdeasEmptyText,
          reviewIdeasRecycler, reviewIdeasTitleText, reviewSection, saveIdeaConfigButton,
          submitBodyTemplateInput, submitIdeaButton, submitSubjectTemplateInput, topBar);
    }
    // Only reached through a break, so id always holds the failed id here. getResourceName turns
    // it into the readable package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so callers never receive a partly bound result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
