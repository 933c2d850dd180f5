/*
 * Wraps the view tree of the dialog_edit_installation layout in one object. The object holds a
 * typed reference to each of its 77 identified views, so callers reach inputs, text views, cards,
 * buttons, tabs and panels as fields instead of looking them up by id. Control enters through
 * inflate, which builds the tree and passes its root to bind, or directly through bind for a tree
 * built elsewhere. bind resolves every id in a fixed order and then either hands all references to
 * the private constructor or throws, naming the first id it could not find. Besides these
 * references and the root it keeps no state, and none of the fields can be reassigned after
 * construction.
 */
package com.solbevan.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solbevan.mobile.R;

/**
 * Instances come only from bind, because the constructor is private. A binding keeps every bound
 * view reachable for as long as the binding itself is reachable, so holding one after its dialog
 * is gone keeps the whole tree in memory.
 */
public final class DialogEditInstallationBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed ScrollView because bind casts the
   * root to that type once every child lookup has succeeded. A layout whose root is another view
   * class therefore passes all the id checks and then fails with ClassCastException at the end of
   * bind.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The 14 TextInputEditText fields each have a TextInputLayout partner with the same stem. Text
   * is read and written on the Input field, while hints and errors use the TextInputLayout API on
   * the Layout field. The binding pairs them only by name; which layout wraps which input is
   * decided by the layout file.
   */
  @NonNull
  public final TextInputEditText accesBatimentInput;

  @NonNull
  public final TextInputLayout accesBatimentLayout;

  @NonNull
  public final TextInputEditText accessInfoInput;

  @NonNull
  public final TextInputLayout accessInfoLayout;

  @NonNull
  public final TextInputEditText addressInput;

  @NonNull
  public final TextInputLayout addressLayout;

  @NonNull
  public final TextInputEditText cityInput;

  @NonNull
  public final TextInputLayout cityLayout;

  /**
   * The client values are plain TextView references, not input fields. The binding sets no text on
   * them, so each one shows whatever the layout declares until calling code replaces it.
   */
  @NonNull
  public final TextView clientContactValueText;

  @NonNull
  public final TextView clientEmailValueText;

  @NonNull
  public final TextView clientPhoneValueText;

  @NonNull
  public final TextView clientValueText;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final TextInputLayout codeLayout;

  /**
   * Like every text view here, it is bound without being touched; bind assigns no text, visibility
   * or listener to any view.
   */
  @NonNull
  public final TextView dataSourceText;

  @NonNull
  public final TextView delegationValueText;

  @NonNull
  public final TextInputEditText digicodeInput;

  @NonNull
  public final TextInputLayout digicodeLayout;

  /**
   * Bound only as a LinearLayout reference. Any children a caller adds or removes change the live
   * tree directly, because the binding keeps no copy of the contents.
   */
  @NonNull
  public final LinearLayout interventionContactsContainer;

  @NonNull
  public final LinearLayout interventionContextContainer;

  /**
   * Visibility is not managed here. Whether this text or the content container next to it shows is
   * left to the layout defaults and to whatever code uses the binding.
   */
  @NonNull
  public final TextView interventionEmptyText;

  /**
   * Held as a MaterialCardView so that card-specific API such as stroke or elevation can be used
   * without a cast.
   */
  @NonNull
  public final MaterialCardView interventionInfoCard;

  @NonNull
  public final LinearLayout interventionInfoContent;

  @NonNull
  public final TextView lastVisitValueText;

  /**
   * No click listener is attached by the binding. This button, like every other MaterialButton
   * field, does nothing on tap until a caller sets a listener.
   */
  @NonNull
  public final MaterialButton localizationButton;

  @NonNull
  public final MaterialCardView localizationCard;

  /**
   * Two separate text views, one for coordinates and one for a fallback message. Choosing which
   * one shows is outside this class; both are always present once bind succeeds.
   */
  @NonNull
  public final TextView localizationCoordinatesText;

  @NonNull
  public final TextView localizationFallbackText;

  @NonNull
  public final LinearLayout localizationMetadataContainer;

  /**
   * The field type is MaterialCheckBox, so its state is read and changed through the
   * CompoundButton API, such as isChecked, setChecked and setOnCheckedChangeListener.
   * Switch-specific methods are not available on it.
   */
  @NonNull
  public final MaterialCheckBox maintenanceContractActiveSwitch;

  /**
   * The start date, status and type of the maintenance contract follow the same Input and Layout
   * pairing as the other text fields. The binding adds no formatting or validation to them.
   */
  @NonNull
  public final TextInputEditText maintenanceContractStartDateInput;

  @NonNull
  public final TextInputLayout maintenanceContractStartDateLayout;

  @NonNull
  public final TextInputEditText maintenanceContractStatusInput;

  @NonNull
  public final TextInputLayout maintenanceContractStatusLayout;

  @NonNull
  public final TextInputEditText maintenanceContractTypeInput;

  @NonNull
  public final TextInputLayout maintenanceContractTypeLayout;

  @NonNull
  public final LinearLayout maintenanceDetailsContainer;

  @NonNull
  public final MaterialCardView maintenanceInfoCard;

  @NonNull
  public final LinearLayout maintenanceProfileEditorContainer;

  /**
   * One of two save buttons in this layout; the other is theoreticalFixedDatesSaveButton. They are
   * separate views, so a listener attached to one has no effect on the other.
   */
  @NonNull
  public final MaterialButton maintenanceProfileSaveButton;

  /**
   * Bound with no adapter set by this class. Its entries and current selection are whatever the
   * layout gives it until a caller installs an adapter and reads the selection through the
   * AdapterView API.
   */
  @NonNull
  public final Spinner maintenanceStartModeSpinner;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputEditText observationPdaInput;

  @NonNull
  public final TextInputLayout observationPdaLayout;

  @NonNull
  public final TextInputEditText personalNoteInput;

  @NonNull
  public final TextInputLayout personalNoteLayout;

  @NonNull
  public final TextInputEditText postalCodeInput;

  @NonNull
  public final TextInputLayout postalCodeLayout;

  @NonNull
  public final TextInputEditText sectorInput;

  @NonNull
  public final TextInputLayout sectorLayout;

  /**
   * Five sheet panels (intervention, localization, maintenance, summary, technical) each pair by
   * name with a sheetTab button. The binding wires no switching between them, so every panel
   * starts at its layout visibility.
   */
  @NonNull
  public final LinearLayout sheetInterventionPanel;

  @NonNull
  public final LinearLayout sheetLocalizationPanel;

  @NonNull
  public final LinearLayout sheetMaintenancePanel;

  @NonNull
  public final LinearLayout sheetSummaryPanel;

  /**
   * The tab buttons have no listeners or checked state set here. Any tab behaviour must be
   * attached by the code that holds the binding.
   */
  @NonNull
  public final MaterialButton sheetTabInterventionButton;

  @NonNull
  public final MaterialButton sheetTabLocalizationButton;

  @NonNull
  public final MaterialButton sheetTabMaintenanceButton;

  /**
   * The row and the horizontal scroller are bound separately. Callers can add tab views through
   * the LinearLayout, or scroll a tab into view through the HorizontalScrollView, without looking
   * either one up.
   */
  @NonNull
  public final LinearLayout sheetTabRow;

  @NonNull
  public final HorizontalScrollView sheetTabScroll;

  @NonNull
  public final MaterialButton sheetTabSummaryButton;

  @NonNull
  public final MaterialButton sheetTabTechnicalButton;

  @NonNull
  public final LinearLayout sheetTechnicalPanel;

  /**
   * Bound only as a container reference; nothing in this class makes its contents read-only.
   */
  @NonNull
  public final LinearLayout summaryReadonlyContainer;

  @NonNull
  public final TextView syncDateValueText;

  @NonNull
  public final MaterialButton technicalDataButton;

  @NonNull
  public final TextView technicalEmptyText;

  /**
   * The technical, intervention, maintenance and localization sections each have a
   * MaterialCardView field, bound the same way as every other view.
   */
  @NonNull
  public final MaterialCardView technicalInfoCard;

  @NonNull
  public final TextView technicalNumRaeValueText;

  @NonNull
  public final TextView technicalSafetyTypeValueText;

  @NonNull
  public final LinearLayout technicalSummaryContainer;

  @NonNull
  public final TextView technicalTypeValueText;

  @NonNull
  public final TextView theoreticalDateValueText;

  /**
   * The container, save button and title text for the theoretical fixed dates are three
   * independent references. The binding does not relate them beyond holding all three.
   */
  @NonNull
  public final LinearLayout theoreticalFixedDatesContainer;

  @NonNull
  public final MaterialButton theoreticalFixedDatesSaveButton;

  @NonNull
  public final TextView theoreticalFixedDatesTitleText;

  @NonNull
  public final TextView visitsThisYearValueText;

  /**
   * Takes one argument per field, in the same alphabetical order as the fields. Many neighbours
   * share a type, such as consecutive TextView or TextInputLayout parameters, so swapping two of
   * them still compiles and silently binds the wrong view. Keep this order identical to the call
   * in bind when editing either place.
   */
  private DialogEditInstallationBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText accesBatimentInput, @NonNull TextInputLayout accesBatimentLayout,
      @NonNull TextInputEditText accessInfoInput, @NonNull TextInputLayout accessInfoLayout,
      @NonNull TextInputEditText addressInput, @NonNull TextInputLayout addressLayout,
      @NonNull TextInputEditText cityInput, @NonNull TextInputLayout cityLayout,
      @NonNull TextView clientContactValueText, @NonNull TextView clientEmailValueText,
      @NonNull TextView clientPhoneValueText, @NonNull TextView clientValueText,
      @NonNull TextInputEditText codeInput, @NonNull TextInputLayout codeLayout,
      @NonNull TextView dataSourceText, @NonNull TextView delegationValueText,
      @NonNull TextInputEditText digicodeInput, @NonNull TextInputLayout digicodeLayout,
      @NonNull LinearLayout interventionContactsContainer,
      @NonNull LinearLayout interventionContextContainer, @NonNull TextView interventionEmptyText,
      @NonNull MaterialCardView interventionInfoCard,
      @NonNull LinearLayout interventionInfoContent, @NonNull TextView lastVisitValueText,
      @NonNull MaterialButton localizationButton, @NonNull MaterialCardView localizationCard,
      @NonNull TextView localizationCoordinatesText, @NonNull TextView localizationFallbackText,
      @NonNull LinearLayout localizationMetadataContainer,
      @NonNull MaterialCheckBox maintenanceContractActiveSwitch,
      @NonNull TextInputEditText maintenanceContractStartDateInput,
      @NonNull TextInputLayout maintenanceContractStartDateLayout,
      @NonNull TextInputEditText maintenanceContractStatusInput,
      @NonNull TextInputLayout maintenanceContractStatusLayout,
      @NonNull TextInputEditText maintenanceContractTypeInput,
      @NonNull TextInputLayout maintenanceContractTypeLayout,
      @NonNull LinearLayout maintenanceDetailsContainer,
      @NonNull MaterialCardView maintenanceInfoCard,
      @NonNull LinearLayout maintenanceProfileEditorContainer,
      @NonNull MaterialButton maintenanceProfileSaveButton,
      @NonNull Spinner maintenanceStartModeSpinner, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout nameLayout, @NonNull TextInputEditText observationPdaInput,
      @NonNull TextInputLayout observationPdaLayout,
      @NonNull TextInputEditText personalNoteInput, @NonNull TextInputLayout personalNoteLayout,
      @NonNull TextInputEditText postalCodeInput, @NonNull TextInputLayout postalCodeLayout,
      @NonNull TextInputEditText sectorInput, @NonNull TextInputLayout sectorLayout,
      @NonNull LinearLayout sheetInterventionPanel,
      @NonNull LinearLayout sheetLocalizationPanel, @NonNull LinearLayout sheetMaintenancePanel,
      @NonNull LinearLayout sheetSummaryPanel, @NonNull MaterialButton sheetTabInterventionButton,
      @NonNull MaterialButton sheetTabLocalizationButton,
      @NonNull MaterialButton sheetTabMaintenanceButton, @NonNull LinearLayout sheetTabRow,
      @NonNull HorizontalScrollView sheetTabScroll,
      @NonNull MaterialButton sheetTabSummaryButton,
      @NonNull MaterialButton sheetTabTechnicalButton, @NonNull LinearLayout sheetTechnicalPanel,
      @NonNull LinearLayout summaryReadonlyContainer, @NonNull TextView syncDateValueText,
      @NonNull MaterialButton technicalDataButton, @NonNull TextView technicalEmptyText,
      @NonNull MaterialCardView technicalInfoCard, @NonNull TextView technicalNumRaeValueText,
      @NonNull TextView technicalSafetyTypeValueText,
      @NonNull LinearLayout technicalSummaryContainer, @NonNull TextView technicalTypeValueText,
      @NonNull TextView theoreticalDateValueText,
      @NonNull LinearLayout theoreticalFixedDatesContainer,
      @NonNull MaterialButton theoreticalFixedDatesSaveButton,
      @NonNull TextView theoreticalFixedDatesTitleText,
      @NonNull TextView visitsThisYearValueText) {
    // No null checks happen here. The @NonNull guarantee on the fields rests entirely on bind,
    // which returns only after every lookup has produced a non-null view.
    this.rootView = rootView;
    this.accesBatimentInput = accesBatimentInput;
    this.accesBatimentLayout = accesBatimentLayout;
    this.accessInfoInput = accessInfoInput;
    this.accessInfoLayout = accessInfoLayout;
    this.addressInput = addressInput;
    this.addressLayout = addressLayout;
    this.cityInput = cityInput;
    this.cityLayout = cityLayout;
    this.clientContactValueText = clientContactValueText;
    this.clientEmailValueText = clientEmailValueText;
    this.clientPhoneValueText = clientPhoneValueText;
    this.clientValueText = clientValueText;
    this.codeInput = codeInput;
    this.codeLayout = codeLayout;
    this.dataSourceText = dataSourceText;
    this.delegationValueText = delegationValueText;
    this.digicodeInput = digicodeInput;
    this.digicodeLayout = digicodeLayout;
    this.interventionContactsContainer = interventionContactsContainer;
    this.interventionContextContainer = interventionContextContainer;
    this.interventionEmptyText = interventionEmptyText;
    this.interventionInfoCard = interventionInfoCard;
    this.interventionInfoContent = interventionInfoContent;
    this.lastVisitValueText = lastVisitValueText;
    this.localizationButton = localizationButton;
    this.localizationCard = localizationCard;
    this.localizationCoordinatesText = localizationCoordinatesText;
    this.localizationFallbackText = localizationFallbackText;
    this.localizationMetadataContainer = localizationMetadataContainer;
    this.maintenanceContractActiveSwitch = maintenanceContractActiveSwitch;
    this.maintenanceContractStartDateInput = maintenanceContractStartDateInput;
    this.maintenanceContractStartDateLayout = maintenanceContractStartDateLayout;
    this.maintenanceContractStatusInput = maintenanceContractStatusInput;
    this.maintenanceContractStatusLayout = maintenanceContractStatusLayout;
    this.maintenanceContractTypeInput = maintenanceContractTypeInput;
    this.maintenanceContractTypeLayout = maintenanceContractTypeLayout;
    this.maintenanceDetailsContainer = maintenanceDetailsContainer;
    this.maintenanceInfoCard = maintenanceInfoCard;
    this.maintenanceProfileEditorContainer = maintenanceProfileEditorContainer;
    this.maintenanceProfileSaveButton = maintenanceProfileSaveButton;
    this.maintenanceStartModeSpinner = maintenanceStartModeSpinner;
    this.nameInput = nameInput;
    this.nameLayout = nameLayout;
    this.observationPdaInput = observationPdaInput;
    this.observationPdaLayout = observationPdaLayout;
    this.personalNoteInput = personalNoteInput;
    this.personalNoteLayout = personalNoteLayout;
    this.postalCodeInput = postalCodeInput;
    this.postalCodeLayout = postalCodeLayout;
    this.sectorInput = sectorInput;
    this.sectorLayout = sectorLayout;
    this.sheetInterventionPanel = sheetInterventionPanel;
    this.sheetLocalizationPanel = sheetLocalizationPanel;
    this.sheetMaintenancePanel = sheetMaintenancePanel;
    this.sheetSummaryPanel = sheetSummaryPanel;
    this.sheetTabInterventionButton = sheetTabInterventionButton;
    this.sheetTabLocalizationButton = sheetTabLocalizationButton;
    this.sheetTabMaintenanceButton = sheetTabMaintenanceButton;
    this.sheetTabRow = sheetTabRow;
    this.sheetTabScroll = sheetTabScroll;
    this.sheetTabSummaryButton = sheetTabSummaryButton;
    this.sheetTabTechnicalButton = sheetTabTechnicalButton;
    this.sheetTechnicalPanel = sheetTechnicalPanel;
    this.summaryReadonlyContainer = summaryReadonlyContainer;
    this.syncDateValueText = syncDateValueText;
    this.technicalDataButton = technicalDataButton;
    this.technicalEmptyText = technicalEmptyText;
    this.technicalInfoCard = technicalInfoCard;
    this.technicalNumRaeValueText = technicalNumRaeValueText;
    this.technicalSafetyTypeValueText = technicalSafetyTypeValueText;
    this.technicalSummaryContainer = technicalSummaryContainer;
    this.technicalTypeValueText = technicalTypeValueText;
    this.theoreticalDateValueText = theoreticalDateValueText;
    this.theoreticalFixedDatesContainer = theoreticalFixedDatesContainer;
    this.theoreticalFixedDatesSaveButton = theoreticalFixedDatesSaveButton;
    this.theoreticalFixedDatesTitleText = theoreticalFixedDatesTitleText;
    // The last of 77 child assignments. Once this line runs, every public field refers to a view
    // inside rootView's tree.
    this.visitsThisYearValueText = visitsThisYearValueText;
  }

  /**
   * Returns the same ScrollView on every call. The return type narrows ViewBinding's View, which
   * is legal in Java, so callers get the scroll container without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. Under LayoutInflater rules the root's layout_* attributes then have
   * no parent to be resolved against, so the caller decides how the root is sized when it adds the
   * view somewhere.
   */
  @NonNull
  public static DialogEditInstallationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the view is added with
   * parent.addView. With a parent and attachToParent false, the parent only supplies layout
   * parameters and the view stays detached.
   */
  @NonNull
  public static DialogEditInstallationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here, even when attaching, makes LayoutInflater return the inflated root
    // itself rather than the parent. That root is what bind needs to search and cast.
    View root = inflater.inflate(R.layout.dialog_edit_installation, parent, false);
    // Attaching explicitly after inflation gives the same result as attachToRoot true, while still
    // keeping a handle on the new root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing id throws only after the view has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Works on any tree whose root is a ScrollView and that contains all 77 ids, whether it came
   * from inflate or from elsewhere. It makes one lookup per field and changes none of the views.
   */
  @NonNull
  public static DialogEditInstallationBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    // The labeled block ends either in the return at its bottom or in a break. A break skips all
    // remaining lookups, so at most one missing id is ever reported.
    missingId: {
      // Each lookup uses ViewBindings.findChildViewById, which searches below rootView and returns
      // the view through an unchecked generic cast. A view that has the right id but the wrong
      // class is therefore not treated as missing. Its assignment to the typed local throws
      // ClassCastException instead of reaching the error message below.
      id = R.id.accesBatimentInput;
      // The local's type decides the cast. Here, a view with id accesBatimentInput that is a plain
      // EditText instead of a TextInputEditText fails at this assignment.
      TextInputEditText accesBatimentInput = ViewBindings.findChildViewById(rootView, id);
      if (accesBatimentInput == null) {
        break missingId;
      }

      id = R.id.accesBatimentLayout;
      // Lookups run in alphabetical field order. If both accesBatimentLayout and sectorInput were
      // absent, the break would happen here and only accesBatimentLayout would be named in the
      // message.
      TextInputLayout accesBatimentLayout = ViewBindings.findChildViewById(rootView, id);
      if (accesBatimentLayout == null) {
        break missingId;
      }

      id = R.id.accessInfoInput;
      TextInputEditText accessInfoInput = ViewBindings.findChildViewById(rootView, id);
      if (accessInfoInput == null) {
        break missingId;
      }

      id = R.id.accessInfoLayout;
      TextInputLayout accessInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (accessInfoLayout == null) {
        break missingId;
      }

      id = R.id.addressInput;
      TextInputEditText addressInput = ViewBindings.findChildViewById(rootView, id);
      if (addressInput == null) {
        break missingId;
      }

      id = R.id.addressLayout;
      TextInputLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = R.id.cityInput;
      TextInputEditText cityInput = ViewBindings.findChildViewById(rootView, id);
      if (cityInput == null) {
        break missingId;
      }

      id = R.id.cityLayout;
      TextInputLayout cityLayout = ViewBindings.findChildViewById(rootView, id);
      if (cityLayout == null) {
        break missingId;
      }

      id = R.id.clientContactValueText;
      TextView clientContactValueText = ViewBindings.findChildViewById(rootView, id);
      if (clientContactValueText == null) {
        break missingId;
      }

      id = R.id.clientEmailValueText;
      TextView clientEmailValueText = ViewBindings.findChildViewById(rootView, id);
      if (clientEmailValueText == null) {
        break missingId;
      }

      id = R.id.clientPhoneValueText;
      TextView clientPhoneValueText = ViewBindings.findChildViewById(rootView, id);
      if (clientPhoneValueText == null) {
        break missingId;
      }

      id = R.id.clientValueText;
      TextView clientValueText = ViewBindings.findChildViewById(rootView, id);
      if (clientValueText == null) {
        break missingId;
      }

      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.codeLayout;
      TextInputLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.dataSourceText;
      TextView dataSourceText = ViewBindings.findChildViewById(rootView, id);
      if (dataSourceText == null) {
        break missingId;
      }

      id = R.id.delegationValueText;
      TextView delegationValueText = ViewBindings.findChildViewById(rootView, id);
      if (delegationValueText == null) {
        break missingId;
      }

      id = R.id.digicodeInput;
      TextInputEditText digicodeInput = ViewBindings.findChildViewById(rootView, id);
      if (digicodeInput == null) {
        break missingId;
      }

      id = R.id.digicodeLayout;
      TextInputLayout digicodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (digicodeLayout == null) {
        break missingId;
      }

      id = R.id.interventionContactsContainer;
      LinearLayout interventionContactsContainer = ViewBindings.findChildViewById(rootView, id);
      if (interventionContactsContainer == null) {
        break missingId;
      }

      id = R.id.interventionContextContainer;
      LinearLayout interventionContextContainer = ViewBindings.findChildViewById(rootView, id);
      if (interventionContextContainer == null) {
        break missingId;
      }

      id = R.id.interventionEmptyText;
      TextView interventionEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (interventionEmptyText == null) {
        break missingId;
      }

      id = R.id.interventionInfoCard;
      MaterialCardView interventionInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (interventionInfoCard == null) {
        break missingId;
      }

      id = R.id.interventionInfoContent;
      LinearLayout interventionInfoContent = ViewBindings.findChildViewById(rootView, id);
      if (interventionInfoContent == null) {
        break missingId;
      }

      id = R.id.lastVisitValueText;
      TextView lastVisitValueText = ViewBindings.findChildViewById(rootView, id);
      if (lastVisitValueText == null) {
        break missingId;
      }

      id = R.id.localizationButton;
      MaterialButton localizationButton = ViewBindings.findChildViewById(rootView, id);
      if (localizationButton == null) {
        break missingId;
      }

      id = R.id.localizationCard;
      MaterialCardView localizationCard = ViewBindings.findChildViewById(rootView, id);
      if (localizationCard == null) {
        break missingId;
      }

      id = R.id.localizationCoordinatesText;
      TextView localizationCoordinatesText = ViewBindings.findChildViewById(rootView, id);
      if (localizationCoordinatesText == null) {
        break missingId;
      }

      id = R.id.localizationFallbackText;
      TextView localizationFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (localizationFallbackText == null) {
        break missingId;
      }

      id = R.id.localizationMetadataContainer;
      LinearLayout localizationMetadataContainer = ViewBindings.findChildViewById(rootView, id);
      if (localizationMetadataContainer == null) {
        break missingId;
      }

      id = R.id.maintenanceContractActiveSwitch;
      // The local's type must match the field's type. A CompoundButton of another class with this
      // id fails the cast here even though the id exists.
      MaterialCheckBox maintenanceContractActiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractActiveSwitch == null) {
        break missingId;
      }

      id = R.id.maintenanceContractStartDateInput;
      TextInputEditText maintenanceContractStartDateInput = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractStartDateInput == null) {
        break missingId;
      }

      id = R.id.maintenanceContractStartDateLayout;
      TextInputLayout maintenanceContractStartDateLayout = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractStartDateLayout == null) {
        break missingId;
      }

      id = R.id.maintenanceContractStatusInput;
      TextInputEditText maintenanceContractStatusInput = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractStatusInput == null) {
        break missingId;
      }

      id = R.id.maintenanceContractStatusLayout;
      TextInputLayout maintenanceContractStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractStatusLayout == null) {
        break missingId;
      }

      id = R.id.maintenanceContractTypeInput;
      TextInputEditText maintenanceContractTypeInput = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractTypeInput == null) {
        break missingId;
      }

      id = R.id.maintenanceContractTypeLayout;
      TextInputLayout maintenanceContractTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceContractTypeLayout == null) {
        break missingId;
      }

      id = R.id.maintenanceDetailsContainer;
      LinearLayout maintenanceDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceDetailsContainer == null) {
        break missingId;
      }

      id = R.id.maintenanceInfoCard;
      MaterialCardView maintenanceInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceInfoCard == null) {
        break missingId;
      }

      id = R.id.maintenanceProfileEditorContainer;
      LinearLayout maintenanceProfileEditorContainer = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceProfileEditorContainer == null) {
        break missingId;
      }

      id = R.id.maintenanceProfileSaveButton;
      MaterialButton maintenanceProfileSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceProfileSaveButton == null) {
        break missingId;
      }

      id = R.id.maintenanceStartModeSpinner;
      // A Spinner with this id is required even though nothing in this class reads its entries.
      Spinner maintenanceStartModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceStartModeSpinner == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.nameLayout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.observationPdaInput;
      TextInputEditText observationPdaInput = ViewBindings.findChildViewById(rootView, id);
      if (observationPdaInput == null) {
        break missingId;
      }

      id = R.id.observationPdaLayout;
      TextInputLayout observationPdaLayout = ViewBindings.findChildViewById(rootView, id);
      if (observationPdaLayout == null) {
        break missingId;
      }

      id = R.id.personalNoteInput;
      TextInputEditText personalNoteInput = ViewBindings.findChildViewById(rootView, id);
      if (personalNoteInput == null) {
        break missingId;
      }

      id = R.id.personalNoteLayout;
      TextInputLayout personalNoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (personalNoteLayout == null) {
        break missingId;
      }

      id = R.id.postalCodeInput;
      TextInputEditText postalCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeInput == null) {
        break missingId;
      }

      id = R.id.postalCodeLayout;
      TextInputLayout postalCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeLayout == null) {
        break missingId;
      }

      id = R.id.sectorInput;
      // Worked case: if only R.id.sectorLayout is absent, the first fifty lookups succeed. The
      // next lookup sets id to R.id.sectorLayout and breaks, and the thrown message then ends with
      // that resource's id/sectorLayout name.
      TextInputEditText sectorInput = ViewBindings.findChildViewById(rootView, id);
      if (sectorInput == null) {
        break missingId;
      }

      id = R.id.sectorLayout;
      TextInputLayout sectorLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectorLayout == null) {
        break missingId;
      }

      id = R.id.sheetInterventionPanel;
      LinearLayout sheetInterventionPanel = ViewBindings.findChildViewById(rootView, id);
      if (sheetInterventionPanel == null) {
        break missingId;
      }

      id = R.id.sheetLocalizationPanel;
      LinearLayout sheetLocalizationPanel = ViewBindings.findChildViewById(rootView, id);
      if (sheetLocalizationPanel == null) {
        break missingId;
      }

      id = R.id.sheetMaintenancePanel;
      LinearLayout sheetMaintenancePanel = ViewBindings.findChildViewById(rootView, id);
      if (sheetMaintenancePanel == null) {
        break missingId;
      }

      id = R.id.sheetSummaryPanel;
      LinearLayout sheetSummaryPanel = ViewBindings.findChildViewById(rootView, id);
      if (sheetSummaryPanel == null) {
        break missingId;
      }

      id = R.id.sheetTabInterventionButton;
      MaterialButton sheetTabInterventionButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabInterventionButton == null) {
        break missingId;
      }

      id = R.id.sheetTabLocalizationButton;
      MaterialButton sheetTabLocalizationButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabLocalizationButton == null) {
        break missingId;
      }

      id = R.id.sheetTabMaintenanceButton;
      MaterialButton sheetTabMaintenanceButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabMaintenanceButton == null) {
        break missingId;
      }

      id = R.id.sheetTabRow;
      LinearLayout sheetTabRow = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabRow == null) {
        break missingId;
      }

      id = R.id.sheetTabScroll;
      // Needs a HorizontalScrollView specifically. A vertical ScrollView with this id would fail
      // the cast instead of being reported as missing.
      HorizontalScrollView sheetTabScroll = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabScroll == null) {
        break missingId;
      }

      id = R.id.sheetTabSummaryButton;
      MaterialButton sheetTabSummaryButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabSummaryButton == null) {
        break missingId;
      }

      id = R.id.sheetTabTechnicalButton;
      MaterialButton sheetTabTechnicalButton = ViewBindings.findChildViewById(rootView, id);
      if (sheetTabTechnicalButton == null) {
        break missingId;
      }

      id = R.id.sheetTechnicalPanel;
      LinearLayout sheetTechnicalPanel = ViewBindings.findChildViewById(rootView, id);
      if (sheetTechnicalPanel == null) {
        break missingId;
      }

      id = R.id.summaryReadonlyContainer;
      LinearLayout summaryReadonlyContainer = ViewBindings.findChildViewById(rootView, id);
      if (summaryReadonlyContainer == null) {
        break missingId;
      }

      id = R.id.syncDateValueText;
      TextView syncDateValueText = ViewBindings.findChildViewById(rootView, id);
      if (syncDateValueText == null) {
        break missingId;
      }

      id = R.id.technicalDataButton;
      MaterialButton technicalDataButton = ViewBindings.findChildViewById(rootView, id);
      if (technicalDataButton == null) {
        break missingId;
      }

      id = R.id.technicalEmptyText;
      TextView technicalEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (technicalEmptyText == null) {
        break missingId;
      }

      id = R.id.technicalInfoCard;
      MaterialCardView technicalInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (technicalInfoCard == null) {
        break missingId;
      }

      id = R.id.technicalNumRaeValueText;
      TextView technicalNumRaeValueText = ViewBindings.findChildViewById(rootView, id);
      if (technicalNumRaeValueText == null) {
        break missingId;
      }

      id = R.id.technicalSafetyTypeValueText;
      TextView technicalSafetyTypeValueText = ViewBindings.findChildViewById(rootView, id);
      if (technicalSafetyTypeValueText == null) {
        break missingId;
      }

      id = R.id.technicalSummaryContainer;
      LinearLayout technicalSummaryContainer = ViewBindings.findChildViewById(rootView, id);
      if (technicalSummaryContainer == null) {
        break missingId;
      }

      id = R.id.technicalTypeValueText;
      TextView technicalTypeValueText = ViewBindings.findChildViewById(rootView, id);
      if (technicalTypeValueText == null) {
        break missingId;
      }

      id = R.id.theoreticalDateValueText;
      TextView theoreticalDateValueText = ViewBindings.findChildViewById(rootView, id);
      if (theoreticalDateValueText == null) {
        break missingId;
      }

      id = R.id.theoreticalFixedDatesContainer;
      LinearLayout theoreticalFixedDatesContainer = ViewBindings.findChildViewById(rootView, id);
      if (theoreticalFixedDatesContainer == null) {
        break missingId;
      }

      id = R.id.theoreticalFixedDatesSaveButton;
      MaterialButton theoreticalFixedDatesSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (theoreticalFixedDatesSaveButton == null) {
        break missingId;
      }

      id = R.id.theoreticalFixedDatesTitleText;
      TextView theoreticalFixedDatesTitleText = ViewBindings.findChildViewById(rootView, id);
      if (theoreticalFixedDatesTitleText == null) {
        break missingId;
      }

      id = R.id.visitsThisYearValueText;
      // This is the final check. Reaching the return below proves that all 77 locals are non-null.
      TextView visitsThisYearValueText = ViewBindings.findChildViewById(rootView, id);
      if (visitsThisYearValueText == null) {
        break missingId;
      }

      // rootView is cast here, after all lookups, so a missing child is always reported ahead of a
      // wrong root type. Arguments follow the constructor's alphabetical order one for one.
      return new DialogEditInstallationBinding((ScrollView) rootView, accesBatimentInput,
          accesBatimentLayout, accessInfoInput, accessInfoLayout, addressInput, addressLayout,
          cityInput, cityLayout, clientContactValueText, clientEmailValueText, clientPhoneValueText,
          clientValueText, codeInput, codeLayout, dataSourceText, delegationValueText, digicodeInput,
          digicodeLayout, interventionContactsContainer, interventionContextContainer,
          interventionEmptyText, interventionInfoCard, interventionInfoContent, lastVisitValueText,
          localizationButton, localizationCard, localizationCoordinatesText, localizationFallbackText,
          localizationMetadataContainer, maintenanceContractActiveSwitch,
          maintenanceContractStartDateInput, maintenanceContractStartDateLayout,
          maintenanceContractStatusInput, maintenanceContractStatusLayout,
          maintenanceContractTypeInput, maintenanceContractTypeLayout, maintenanceDetailsContainer,
          maintenanceInfoCard, maintenanceProfileEditorContainer, maintenanceProfileSaveButton,
          maintenanceStartModeSpinner, nameInput, nameLayout, observationPdaInput,
          observationPdaLayout, personalNoteInput, personalNoteLayout, postalCodeInput,
          postalCodeLayout, sectorInput, sectorLayout, sheetInterventionPanel,
          sheetLocalizationPanel, sheetMaintenancePanel, sheetSummaryPanel,
          sheetTabInterventionButton, sheetTabLocalizationButton, sheetTabMaintenanceButton,
          sheetTabRow, sheetTabScroll, sheetTabSummaryButton, sheetTabTechnicalButton,
          sheetTechnicalPanel, summaryReadonlyContainer, syncDateValueText, technicalDataButton,
          technicalEmptyText, technicalInfoCard, technicalNumRaeValueText,
          technicalSafetyTypeValueText, technicalSummaryContainer, technicalTypeValueText,
          theoreticalDateValueText, theoreticalFixedDatesContainer, theoreticalFixedDatesSaveButton,
          theoreticalFixedDatesTitleText, visitsThisYearValueText);
    }
    // Reached only through a break, with id still holding the resource id whose lookup returned
    // null. getResourceName turns it into the package:type/entry form, so the message names the
    // view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying the resource name. Callers
    // that want to tell this apart from a ClassCastException, caused by a wrong view type, can
    // catch the two separately.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
