/*
 * Gives direct access to twelve views of the item_installation layout: ten text views and two
 * buttons under a MaterialCardView root. The inflate overloads build the tree and hand it to bind,
 * which looks up each child by id in field order. The holder is constructed only when every lookup
 * succeeds. bind also works on a tree produced elsewhere from the same layout, and its result has
 * no null field, so callers can set text and click listeners without checks.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solbevan.mobile.R;

public final class ItemInstallationBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the view bind received, cast to MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView accessText;

  @NonNull
  public final TextView addressText;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final MaterialButton editButton;

  @NonNull
  public final TextView lastVisitText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView personalText;

  @NonNull
  public final TextView sectorText;

  @NonNull
  public final TextView syncDateText;

  @NonNull
  public final MaterialButton technicalDataButton;

  @NonNull
  public final TextView theoreticalDateText;

  @NonNull
  public final TextView visitsThisYearText;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ItemInstallationBinding(@NonNull MaterialCardView rootView, @NonNull TextView accessText,
      @NonNull TextView addressText, @NonNull TextView codeText,
      @NonNull MaterialButton editButton, @NonNull TextView lastVisitText,
      @NonNull TextView nameText, @NonNull TextView personalText, @NonNull TextView sectorText,
      @NonNull TextView syncDateText, @NonNull MaterialButton technicalDataButton,
      @NonNull TextView theoreticalDateText, @NonNull TextView visitsThisYearText) {
    this.rootView = rootView;
    this.accessText = accessText;
    this.addressText = addressText;
    this.codeText = codeText;
    this.editButton = editButton;
    this.lastVisitText = lastVisitText;
    this.nameText = nameText;
    this.personalText = personalText;
    this.sectorText = sectorText;
    this.syncDateText = syncDateText;
    this.technicalDataButton = technicalDataButton;
    this.theoreticalDateText = theoreticalDateText;
    this.visitsThisYearText = visitsThisYearText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstallationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the card's XML layout parameters are not applied; use the
    // three-argument form when a container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstallationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters to the inflater; with attachToRoot false the call
    // returns the card, which bind must receive. The separate addView requires parent to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_installation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstallationBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Twelve lookups run in field order, and the first failure jumps past the return with id still
    // set. A tree lacking syncDateText and visitsThisYearText reports syncDateText, after the
    // eight earlier checks have passed.
    missingId: {
      id = R.id.accessText;
      TextView accessText = ViewBindings.findChildViewById(rootView, id);
      if (accessText == null) {
        break missingId;
      }

      id = R.id.addressText;
      TextView addressText = ViewBindings.findChildViewById(rootView, id);
      if (addressText == null) {
        break missingId;
      }

      id = R.id.codeText;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.editButton;
      MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.lastVisitText;
      TextView lastVisitText = ViewBindings.findChildViewById(rootView, id);
      if (lastVisitText == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.personalText;
      TextView personalText = ViewBindings.findChildViewById(rootView, id);
      if (personalText == null) {
        break missingId;
      }

      id = R.id.sectorText;
      TextView sectorText = ViewBindings.findChildViewById(rootView, id);
      if (sectorText == null) {
        break missingId;
      }

      id = R.id.syncDateText;
      TextView syncDateText = ViewBindings.findChildViewById(rootView, id);
      if (syncDateText == null) {
        break missingId;
      }

      id = R.id.technicalDataButton;
      MaterialButton technicalDataButton = ViewBindings.findChildViewById(rootView, id);
      if (technicalDataButton == null) {
        break missingId;
      }

      id = R.id.theoreticalDateText;
      TextView theoreticalDateText = ViewBindings.findChildViewById(rootView, id);
      if (theoreticalDateText == null) {
        break missingId;
      }

      id = R.id.visitsThisYearText;
      TextView visitsThisYearText = ViewBindings.findChildViewById(rootView, id);
      if (visitsThisYearText == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView fails here with ClassCastException, even though all
      // twelve children were found.
      return new ItemInstallationBinding((MaterialCardView) rootView, accessText, addressText,
          codeText, editButton, lastVisitText, nameText, personalText, sectorText, syncDateText,
          technicalDataButton, theoreticalDateText, visitsThisYearText);
    }
    // getResourceName yields e.g. "com.solbevan.mobile:id/codeText" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries only the resource name; the view type expected at that id
    // is not part of the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
