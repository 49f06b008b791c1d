/*
 * Runs a two-panel form that adds a payment card: one panel takes the holder name, card number,
 * expiration date and, during checkout, a store-card checkbox; the other takes country, street,
 * city, postal code and state or province. Next, from the panel button or the toolbar menu,
 * validates the card fields, optionally checks the card type against an accepted list, and swaps
 * in the billing panel; Save validates the address and submitCard sends it. Sending goes either
 * through addCardToClient, which uploads the card and then looks it up, or straight to
 * PaymentMethodService; success returns a result intent and finishes. isEditingBillingInfo decides
 * which panel and menu title are shown, form values are mirrored into String fields for saved
 * state, and the presenter is kept across configuration changes, attached in onResume and detached
 * in onStop. Both spinners put a placeholder at position 0, so list index equals position minus
 * one.
 */
package com.weldaza.fma.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import sdk.common.api.sales.payments.PaymentMethodService;
import sdk.common.api.sales.payments.cards.CreditCardValidator;
import sdk.common.util.collections.CollectionUtils;
import sdk.common.data.app.services.regions.RegionService;
import sdk.common.data.app.AppInitializer;

import com.android.volley.Response;
import com.weldaza.carousel.R;
import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.CheckoutPresenter;
import com.weldaza.fma.data.remote.requests.ClientCreditCardRequest;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.util.Analytics;
import com.weldaza.fma.util.CalendarUtils;
import com.weldaza.fma.util.CreditCardFormatter;
import com.weldaza.fma.util.DialogFactory;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.fma.util.KeyboardHelper;
import com.weldaza.fma.util.NumberUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.mindbodyonline.android.api.sales.model.payments.Address;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfo;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.util.PaymentMethodConverter;
import com.mindbodyonline.android.util.time.FastDateFormat;
import com.mindbodyonline.android.views.dialogs.options.MessageDialogBuilder;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements CheckoutPresenter.CheckoutView so the presenter can deliver countries through
 * onCountriesLoaded and failures through onError.
 */
public class AddPaymentCardActivity extends FMAActionBarActivity implements CheckoutPresenter.CheckoutView {

    /**
     * Prefix for the saved-state keys below, so each key carries this class's canonical name.
     */
    private static final String CLASS_NAME = AddPaymentCardActivity.class.getCanonicalName();

    /**
     * Month without zero padding, a slash, then a four-digit year; a date picked in the third
     * month formats as "3/" plus the year, and submitCard splits that text at the slash into month
     * 3 and the year.
     */
    public static final FastDateFormat EXPIRATION_FORMAT = FastDateFormat.getInstance("M/yyyy");

    /**
     * Saved-state keys for the card panel's values.
     */
    private static final String KEY_FULL_NAME = CLASS_NAME + ".SIS_FULL_NAME";
    private static final String KEY_CREDIT_CARD = CLASS_NAME + ".SIS_CREDIT_CARD";
    private static final String KEY_EXPIRATION_DATE = CLASS_NAME + ".SIS_EXPIRATION_DATE";
    private static final String KEY_STORE_CARD_CHECKED = CLASS_NAME + ".SIS_STORE_CARD_CHECKED";

    /**
     * Saved-state keys for the billing panel; KEY_IN_BILLING_INFO records which panel was showing.
     */
    private static final String KEY_COUNTRY = CLASS_NAME + ".SIS_COUNTRY";
    private static final String KEY_ADDRESS = CLASS_NAME + ".SIS_ADDRESS";
    private static final String KEY_CITY = CLASS_NAME + ".SIS_CITY";
    private static final String KEY_STATE = CLASS_NAME + ".SIS_STATE";
    private static final String KEY_ZIP = CLASS_NAME + ".SIS_ZIP";
    private static final String KEY_IN_BILLING_INFO = CLASS_NAME + ".SIS_IN_BILLING_INFO";

    private EditText creditCardEditText;
    private EditText expirationEditText;
    private CheckBox storeCardCheckBox;
    private EditText fullNameEditText;
    private EditText addressEditText;
    private EditText cityEditText;
    private EditText zipEditText;

    /**
     * Mirror the field contents across recreation: restoreState fills them, the setup methods copy
     * them into the views, and saveFormState refreshes them before saving.
     */
    private String fullNameText;
    private String creditCardText;
    private String expirationText;
    /**
     * Defaults to true so in checkout the box starts checked on first launch; outside checkout
     * setupAddCardView still sets it unchecked because it ANDs this with isCheckout.
     */
    private boolean storeCardChecked = true;
    private String addressText;
    private String cityText;
    private String zipText;

    /**
     * Boxed so null can mean no saved selection: a null country index falls back to
     * RegionService's default, and a null state index selects the placeholder.
     */
    private Integer countryIndex;
    private Integer stateIndex;

    private Spinner countrySpinner;
    private Spinner stateSpinner;

    private TextInputLayout fullNameLayout;
    private TextInputLayout creditCardLayout;
    private TextInputLayout expirationLayout;
    private TextInputLayout addressLayout;
    private TextInputLayout cityLayout;
    private TextInputLayout zipLayout;

    /**
     * Set by the spinner listeners and read by submitCard when it builds the address.
     */
    private String countryCode;
    private String stateCode;
    /**
     * Error icon passed to every field error; onCreate sets its bounds before use.
     */
    private Drawable hazardDrawable;
    /**
     * Null until onCreateOptionsMenu runs, which is why the panel switchers check it before
     * setting the title.
     */
    private MenuItem menuItem;

    private TextView saveButton;

    /**
     * Shows the store checkbox instead of the disclaimer, and lets an unchecked box mark the
     * request as temporary.
     */
    private boolean isCheckout;
    private int studioId;
    /**
     * Card types the studio accepts; null means no check is made and Next goes straight to
     * goToBillingInfo.
     */
    private String[] acceptedCards;

    private LayoutInflater layoutInflater;
    /**
     * Each panel is inflated once and swapped in and out of mainView, so text typed on either
     * survives switching back and forth.
     */
    private ViewGroup addCardView, billingInfoView;
    private ViewGroup mainView;

    /**
     * Chooses addCardToClient over the direct service call in submitCard; addCardToClient clears
     * it when the upload response is not a success, so the retry takes the direct path.
     */
    private boolean isUploadToSubscriber;
    /**
     * Upload in flight, if any; addCardToClient cancels it before starting another and both its
     * listeners reset it to null.
     */
    private ClientCreditCardRequest clientCreditCardRequest;
    /**
     * True while the billing panel is shown; drives the menu title, back handling, billing
     * validation and whether submitCard fills the address.
     */
    private boolean isEditingBillingInfo = false;
    /**
     * Created on first use by getDialogHelper.
     */
    private DialogHelper dialogHelper;

    /**
     * Parallel to the spinner adapters minus their placeholder row, so a spinner position p maps
     * to index p - 1 here.
     */
    private List<WorldRegionCountry> countries;
    private List<WorldRegionProvince> provinces;
    private ArrayAdapter<String> countryAdapter;
    private ArrayAdapter<String> stateAdapter;

    private CheckoutPresenter presenter;

    /**
     * Enables the up arrow, which onOptionsItemSelected routes to onBackPressed so it also steps
     * back from the billing panel.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.please_add_payment_method));
        }
    }

    /**
     * Inflates the billing panel without attaching it; showBillingInfoView adds it to mainView
     * later, so its views are looked up on billingInfoView rather than on the activity.
     */
    private void setupBillingInfoView() {
        billingInfoView = (ViewGroup) layoutInflater.inflate(R.layout.add_new_billing_info_view, mainView, false);

        countrySpinner = billingInfoView.findViewById(R.id.country_spinner);
        addressLayout = billingInfoView.findViewById(R.id.address_view);
        addressEditText = billingInfoView.findViewById(R.id.address_edit_text);
        cityLayout = billingInfoView.findViewById(R.id.city_view);
        cityEditText = billingInfoView.findViewById(R.id.city_edit_text);
        zipLayout = billingInfoView.findViewById(R.id.zip_view);
        zipEditText = billingInfoView.findViewById(R.id.zip_edit_text);
        stateSpinner = billingInfoView.findViewById(R.id.state_spinner);
        saveButton = billingInfoView.findViewById(R.id.save_button);

        // The state spinner is set up first because selecting a country calls loadProvinces, which
        // clears and refills stateAdapter and disables stateSpinner, so both must already exist.
        setupStateSpinner();
        setupCountrySpinner();
        setupAddressView();
        setupCityView();
        setupZipView();

        // Same action as the menu's Save: submit only when the address passes validation.
        saveButton.setOnClickListener(view -> {
            if (validateBillingInfo()) {
                submitCard();
            }
        });
    }

    /**
     * Builds the card panel and attaches it right away, because the lookups below use the
     * activity's findViewById, which only finds views already in the hierarchy.
     */
    private void setupAddCardView() {

        addCardView = (ViewGroup) layoutInflater.inflate(R.layout.add_payment_card_view, mainView, false);
        mainView.addView(addCardView);

        fullNameEditText = findViewById(R.id.full_name_edit_text);
        fullNameLayout = findViewById(R.id.full_name_layout);
        creditCardEditText = findViewById(R.id.credit_card_edit_text);
        creditCardLayout = findViewById(R.id.credit_card_layout);
        expirationEditText = findViewById(R.id.add_card_expiration_et);
        expirationLayout = findViewById(R.id.add_card_expiration_et_layout);
        storeCardCheckBox = findViewById(R.id.store_card_checkbox);
        TextView securityDisclaimer = findViewById(R.id.add_a_card_disclaimer);

        // Puts a tinted info icon at the end of the disclaimer text; tapping the disclaimer opens
        // the info dialog set up at the end of this method.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                securityDisclaimer,
                null,
                null,
                DrawableUtils.getTintedDrawable(
                        this,
                        R.drawable.ic_mb_info_24dp_green,
                        R.color.primaryAction
                ),
                null);

        fullNameLayout.setErrorEnabled(true);
        fullNameLayout.setHint(getResources().getString(R.string.name_on_card));
        DialogFactory.clearError(fullNameLayout, fullNameEditText);
        // The keyboard's Next key moves focus from the name to the card number and clears any name
        // error.
        fullNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                fullNameEditText.clearFocus();
                creditCardEditText.requestFocus();
                DialogFactory.clearError(fullNameLayout, fullNameEditText);
                handled = true;
            }
            return handled;
        });
        // Returning true consumes the touch, so this listener itself focuses the field, shows the
        // keyboard and clears the error.
        fullNameEditText.setOnTouchListener((v, event) -> {
            fullNameEditText.requestFocus();
            KeyboardHelper.showKeyboard(getBaseContext(), v);
            DialogFactory.clearError(fullNameLayout, fullNameEditText);
            return true;
        });
        fullNameEditText.setText(fullNameText);

        creditCardLayout.setErrorEnabled(true);
        creditCardLayout.setHint(getResources().getString(R.string.card_number_hint));
        DialogFactory.clearError(creditCardLayout, creditCardEditText);
        // Next on the card number hides the keyboard, clears the card error and clicks the
        // expiration field so the date picker opens instead of a keyboard.
        creditCardEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                KeyboardHelper.hideKeyboard(getBaseContext(), v);
                creditCardEditText.clearFocus();
                creditCardEditText.getBackground().clearColorFilter();
                creditCardLayout.setError(null);
                expirationEditText.performClick();
                handled = true;
            }
            return handled;
        });
        // Gaining focus clears the card field's error tint and message so the user can retype
        // without the old error showing.
        creditCardEditText.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                KeyboardHelper.showKeyboard(getBaseContext(), v);
                creditCardEditText.getBackground().clearColorFilter();
                creditCardLayout.setError(null);
            }
        });
        CreditCardFormatter.attach(creditCardEditText);
        creditCardEditText.setText(creditCardText);

        expirationLayout.setErrorEnabled(true);
        expirationLayout.setHint(getResources().getString(R.string.exp_date_placeholder));
        DialogFactory.clearError(expirationLayout, expirationEditText);
        // Clicking disables the field so it cannot be typed into; only the picker's date callback
        // in showExpirationPicker enables it again.
        expirationEditText.setOnClickListener(v -> {
            expirationEditText.setEnabled(false);
            expirationEditText.clearFocus();
            expirationEditText.requestFocus();

        });
        // The expiration date is chosen only through a picker, so focus hides the keyboard, clears
        // the error and opens the picker titled with the expiration label.
        expirationEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                expirationEditText.setEnabled(false);
                KeyboardHelper.hideKeyboard(getBaseContext(), v);
                DialogFactory.clearError(expirationLayout, expirationEditText);
                expirationEditText.requestFocus();
                showExpirationPicker(R.string.expiration_date);
            }
        });
        expirationEditText.setText(expirationText);

        findViewById(R.id.next_button).setOnClickListener(v -> onNextClicked());

        // The checkbox shows only during checkout and the disclaimer only outside it; the box can
        // be checked only during checkout.
        storeCardCheckBox.setVisibility(isCheckout ? View.VISIBLE : View.GONE);
        securityDisclaimer.setVisibility(!isCheckout ? View.VISIBLE : View.GONE);
        storeCardCheckBox.setChecked(isCheckout && storeCardChecked);

        securityDisclaimer.setOnClickListener(v -> DialogFactory.createInfoDialog(getSupportFragmentManager(), "AddACardInfoDialog").showDialog(getSupportFragmentManager()));
    }

    /**
     * Shows the card panel and sets the menu title to Next; onOptionsItemSelected picks its action
     * by comparing that title, so the flag and the title must change together.
     */
    private void showAddCardView() {
        KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        mainView.addView(addCardView);
        isEditingBillingInfo = false;
        if (menuItem != null) {
            menuItem.setTitle(getResources().getString(R.string.next));
        }
    }

    /**
     * Shows the billing panel and sets the menu title to Save, which onOptionsItemSelected maps to
     * validate-and-submit.
     */
    private void showBillingInfoView() {
        KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        mainView.addView(billingInfoView);
        isEditingBillingInfo = true;
        if (menuItem != null) {
            menuItem.setTitle(getResources().getString(R.string.save_button_text));
        }
    }

    /**
     * Compares the detected card type, ignoring case, with each accepted type; an empty array
     * matches nothing, so the not-accepted dialog always shows. The caller must ensure
     * acceptedCards is not null.
     */
    private void checkAcceptedCards() {
        boolean cardAccepted = false;
        for (String card : acceptedCards) {
            if (card.equalsIgnoreCase(CreditCardValidator.getCardType(getCardNumber(), false))) {
                cardAccepted = true;
                break;
            }
        }
        if (!cardAccepted) {
            String studioName = Application.getInstance().getStudioSettings().getStudio();

            MessageDialogBuilder builder = new MessageDialogBuilder();
            // The message includes the studio name taken from the application's studio settings.
            builder.setMessage(getString(R.string.pos_card_not_accepted_message, studioName));
            builder.setPositiveButtonText(R.string.button_continue);

            builder.showCancelButton(true);

            builder.setDialogTag("CARD_NOT_ACCEPTED_DIALOG_TAG");

            // Continue clears the card number so another card can be entered; either button leaves
            // the card panel showing.
            builder.setPositiveClickListener((dialog, id) -> {
                creditCardEditText.setText("");
                dialog.dismissAllowingStateLoss();
            });

            builder.setNegativeClickListener((dialog, id) ->
                    dialog.dismissAllowingStateLoss());

            builder.show(getSupportFragmentManager(), "CARD_NOT_ACCEPTED_DIALOG_TAG");
        } else {
            goToBillingInfo();
        }
    }

    /**
     * Validates the card fields; on failure it drops focus and the keyboard, and on success it
     * runs the accepted-card check when a list was given, otherwise it goes to goToBillingInfo,
     * which validates again before switching.
     */
    private void onNextClicked() {
        KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        boolean valid = validateCardInfo();

        if (!valid) {
            fullNameEditText.clearFocus();
            creditCardEditText.clearFocus();

            KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        } else {
            if (acceptedCards != null) {
                checkAcceptedCards();
            } else {
                goToBillingInfo();
            }
        }
    }

    /**
     * Builds the add-card request from both panels and sends it by the route isUploadToSubscriber
     * picks; showLoading runs first and each listener calls hideLoading.
     */
    private void submitCard() {
        showLoading();

        String fullName = fullNameEditText.getText().toString();
        String creditCard = getCardNumber();
        // The expiration text is in EXPIRATION_FORMAT, so "11/" plus a year splits into month 11
        // and that year; index 1 relies on the slash being present.
        int month = NumberUtils.toInt(expirationEditText.getText().toString().split("/")[0]);
        int year = NumberUtils.toInt(expirationEditText.getText().toString().split("/")[1]);
        // The last four characters of the space-free number, e.g. "4111 1111 1111 1234" gives
        // "1234"; returned to the caller in the result intent.
        final String lastFour = getCardNumber().substring(getCardNumber().length() - 4);
        // The address is filled only from the billing panel; a country with no provinces sends
        // state code "00".
        Address address = new Address();
        if (isEditingBillingInfo) {
            address.setStreet(addressEditText.getText().toString());
            address.setCity(cityEditText.getText().toString());
            address.setPostalCode(zipEditText.getText().toString());
            address.setStateCode(provinces.isEmpty() ? "00" : stateCode);
            address.setCountryCode(countryCode);
        }
        BillingInfo billingInfo = new BillingInfo();
        billingInfo.setName(fullName);
        billingInfo.setAddress(address);
        // The exchange flag is set when the validator's type code is 5, and the temporary flag
        // only during checkout with the store box unchecked.
        final ConnectCreditCardPaymentAddRequest request = new ConnectCreditCardPaymentAddRequest(
                creditCard,
                CreditCardValidator.getCardType(creditCard, false),
                month, year,
                billingInfo,
                CreditCardValidator.getCardTypeCode(creditCard, true) == 5,
                (isCheckout && !storeCardCheckBox.isChecked()));

        // On failure: hide loading, show a generic toast and log the same analytics event as
        // success with Error set to true.
        Response.ErrorListener errorListener = error -> {
            hideLoading();
            Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT)
                    .show();
            Analytics.getInstance().trackEvent("(POS) | User added credit card",
                    "Is during checkout", isCheckout,
                    "Is temporary", request.isTemporarilyStore(),
                    "Is exchange card", request.isExchangeCard(),
                    "Card type", request.getCardType(),
                    "Is subscriber upload", isUploadToSubscriber,
                    "Error", true);
        };

        // On success: hide loading, return the card to the caller and finish, then log the event
        // with Error false.
        Response.Listener<PaymentMethod> successListener = paymentMethod -> {
            hideLoading();
            returnPaymentMethod(lastFour, paymentMethod);
            Analytics.getInstance().trackEvent("(POS) | User added credit card",
                    "Is during checkout", isCheckout,
                    "Is temporary", request.isTemporarilyStore(),
                    "Is exchange card", request.isExchangeCard(),
                    "Card type", request.getCardType(),
                    "Is subscriber upload", isUploadToSubscriber,
                    "Error", false);
        };

        if (isUploadToSubscriber) {
            addCardToClient(request, successListener, errorListener);
        } else {
            PaymentMethodService.addPaymentMethod(studioId, request, successListener, errorListener);
        }
    }

    /**
     * A zero-height, gone view used as the dropdown row for position 0, so the placeholder shows
     * in the closed spinner but cannot be picked from the list.
     */
    private TextView createEmptyView() {
        TextView tv = new TextView(this);
        tv.setHeight(0);
        tv.setVisibility(View.GONE);

        return tv;
    }

    /**
     * Strips spaces from the shown number, e.g. "4111 1111" gives "41111111"; every card-number
     * check and request uses this form.
     */
    private String getCardNumber() {
        return creditCardEditText.getText().toString().replace(" ", "");
    }

    private DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this);
        }
        return dialogHelper;
    }

    /**
     * Checks only while the billing panel is shown, and runs every check without stopping early so
     * all empty fields show errors at once. The state is required only when the country has
     * provinces and the placeholder at position 0 is still selected; its error goes on the
     * selected row's TextView and counts only if that view exists.
     */
    private boolean validateBillingInfo() {
        boolean valid = true;
        if (isEditingBillingInfo) {
            if (zipEditText.getText().toString().trim().equals("")) {
                valid = false;
                DialogFactory.showError(this, zipLayout, zipEditText,
                        getResources().getString(R.string.error_field_required), hazardDrawable);
            }
            if (cityEditText.getText().toString().trim().equals("")) {
                valid = false;
                DialogFactory.showError(this, cityLayout, cityEditText,
                        getResources().getString(R.string.error_field_required), hazardDrawable);
            }
            if (addressEditText.getText().toString().trim().equals("")) {
                valid = false;
                DialogFactory.showError(this, addressLayout, addressEditText,
                        getResources().getString(R.string.error_field_required), hazardDrawable);
            }

            if (provinces.size() > 0 && stateSpinner.getSelectedItemPosition() == 0) {
                TextView errorText = (TextView) stateSpinner.getSelectedView();
                if (errorText != null) {
                    errorText.setError(getResources().getString(R.string.error_field_required), hazardDrawable);
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * Runs every check so each bad field shows its error; the card number has three checks on one
     * layout, so a later failing check replaces an earlier message there.
     */
    private boolean validateCardInfo() {
        boolean valid = true;

        if (expirationEditText.getText().toString().trim().equals("")) {
            valid = false;
            DialogFactory.showError(this, expirationLayout, expirationEditText,
                    getString(R.string.error_expiration_required), hazardDrawable);
        }
        if (creditCardEditText.getText().toString().trim().equals("")) {
            valid = false;
            DialogFactory.showError(this, creditCardLayout, creditCardEditText, getString(R.string.error_field_required),
                    hazardDrawable);
        }
        if (CreditCardValidator.getCardTypeCode(getCardNumber(), true) == 0) {
            DialogFactory.showError(this, creditCardLayout, creditCardEditText, getString(R.string.invalid_card_number),
                    hazardDrawable);
            valid = false;
        }
        if (!CreditCardValidator.isValid(getCardNumber())) {
            DialogFactory.showError(this, creditCardLayout, creditCardEditText, getString(R.string.invalid_card_number),
                    hazardDrawable);
            valid = false;
        }
        if (fullNameEditText.getText().toString().trim().equals("")) {
            DialogFactory.showError(this, fullNameLayout, fullNameEditText, getString(R.string.please_enter_full_name),
                    hazardDrawable);
            valid = false;
        }

        return valid;
    }

    /**
     * Validates the card fields again before switching, so the billing panel appears only after a
     * passing check, whichever caller got here.
     */
    private void goToBillingInfo() {
        fullNameEditText.clearFocus();
        creditCardEditText.clearFocus();

        KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        boolean valid = validateCardInfo();

        if (valid) {
            showBillingInfoView();
        }
    }

    /**
     * Shows the progress dialog and disables the billing panel's save button while a submit runs;
     * hideLoading reverses both.
     */
    private void showLoading() {
        setLoading(true);
        saveButton.setEnabled(false);
    }

    private void hideLoading() {
        setLoading(false);
        saveButton.setEnabled(true);
    }

    /**
     * Copies each view's current value into its mirror field; each is guarded, so a view that does
     * not exist leaves its previous value.
     */
    private void saveFormState() {
        if (fullNameEditText != null) {
            fullNameText = fullNameEditText.getText().toString();
        }
        if (creditCardEditText != null) {
            creditCardText = creditCardEditText.getText().toString();
        }
        if (expirationEditText != null) {
            expirationText = expirationEditText.getText().toString();
        }
        if (storeCardCheckBox != null) {
            storeCardChecked = storeCardCheckBox.isChecked();
        }
        if (countrySpinner != null) {
            countryIndex = countrySpinner.getSelectedItemPosition();
        }
        if (addressEditText != null) {
            addressText = addressEditText.getText().toString();
        }
        if (cityEditText != null) {
            cityText = cityEditText.getText().toString();
        }
        if (zipEditText != null) {
            zipText = zipEditText.getText().toString();
        }
        if (stateSpinner != null) {
            stateIndex = stateSpinner.getSelectedItemPosition();
        }
    }

    /**
     * Next on the street moves to the city; any focus change clears the street error.
     */
    private void setupAddressView() {
        addressLayout.setErrorEnabled(true);
        addressLayout.setHint(getResources().getString(R.string.address_placeholder));
        DialogFactory.clearError(addressLayout, addressEditText);
        addressEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                addressEditText.clearFocus();
                cityEditText.requestFocus();
                DialogFactory.clearError(addressLayout, addressEditText);
                handled = true;
            }
            return handled;
        });
        addressEditText.setOnFocusChangeListener((v, hasFocus) -> DialogFactory.clearError(addressLayout, addressEditText));
        addressEditText.setText(addressText);
    }

    /**
     * Next on the city moves focus to the postal-code layout; any focus change clears the city
     * error.
     */
    private void setupCityView() {
        cityLayout.setErrorEnabled(true);
        cityLayout.setHint(getResources().getString(R.string.city_placeholder));
        DialogFactory.clearError(cityLayout, cityEditText);
        cityEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                cityEditText.clearFocus();
                zipLayout.requestFocus();
                DialogFactory.clearError(cityLayout, cityEditText);
                handled = true;
            }
            return handled;
        });
        cityEditText.setOnFocusChangeListener((v, hasFocus) -> DialogFactory.clearError(cityLayout, cityEditText));
        cityEditText.setText(cityText);
    }

    /**
     * Uses RegionService's cached countries; when none are cached it asks the presenter to load
     * them and shows a single loading row until onCountriesLoaded replaces it. Otherwise position
     * 0 is the placeholder and position p is countries.get(p - 1).
     */
    private void setupCountrySpinner() {
        final List<String> countriesList = new ArrayList<>();
        countries = RegionService.getInstance().getCountries();

        if (countries.isEmpty()) {
            presenter.loadCountries();
            countriesList.add(getResources().getString(R.string.progress_dialog_loading_message));
        } else {
            countriesList.add(getResources().getString(R.string.country_placeholder));
            for (WorldRegionCountry country : countries) {
                countriesList.add(country.toString());
            }
        }

        // Overrides only the dropdown rows, so position 0 hides in the open list while the closed
        // spinner still shows it.
        countryAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_closed_light_black_thin,
                countriesList) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                return (position == 0) ? createEmptyView() : createDropDownView(countriesList.get(position));
            }
        };
        countryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // On a real pick at position p > 0 this stores that country's code, starts loading its
            // provinces and sets the selected text to the normal color.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If another country is selected, we discard the previous selected state.
                if (countryIndex != null && position != countryIndex) {
                    stateIndex = null;
                }

                if (view != null && position != 0) {
                    WorldRegionCountry country = countries.get(position - 1);
                    countryCode = country.getCode();
                    loadProvinces(country);
                    TextView textView = (TextView) view;
                    textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        // Uses the restored position if there is one, otherwise the default country's index plus
        // one to skip the placeholder, e.g. default index 0 selects position 1.
        countrySpinner.setSelection(countryIndex == null ? RegionService.getDefaultCountryIndex(countries) + 1 : countryIndex);
    }

    /**
     * Resets provinces to empty, so the loop adds nothing and the spinner starts with just the
     * placeholder until loadProvinces fills it.
     */
    private void setupStateSpinner() {
        final List<String> statesList = new ArrayList<>();
        provinces = new ArrayList<>();
        statesList.add(getResources().getString(R.string.stateprovince_placeholder));
        for (WorldRegionProvince province : provinces) {
            statesList.add(province.getName());
        }

        stateAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_closed_light_black_thin,
                statesList) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                return (position == 0) ? createEmptyView() : createDropDownView(statesList.get(position));
            }
        };
        stateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        stateSpinner.setAdapter(stateAdapter);
        // Position p maps to provinces.get(p - 1), e.g. position 3 reads the third province's
        // code.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null && position != 0) {
                    stateCode = provinces.get(position - 1).getCode();
                    TextView textView = (TextView) view;
                    textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            }
        });
    }

    /**
     * Next on the postal code opens the state dropdown and hides the keyboard; loadProvinces
     * switches this key to Done when the country has no provinces.
     */
    private void setupZipView() {
        zipLayout.setErrorEnabled(true);
        zipLayout.setHint(getResources().getString(R.string.zipcode_placeholder));
        DialogFactory.clearError(zipLayout, zipEditText);
        zipEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                stateSpinner.performClick();
                KeyboardHelper.hideKeyboard(getBaseContext(), v);
                DialogFactory.clearError(zipLayout, zipEditText);
                handled = true;
            }
            return handled;
        });
        zipEditText.setOnFocusChangeListener((v, hasFocus) -> DialogFactory.clearError(zipLayout, zipEditText));
        zipEditText.setText(zipText);
    }

    /**
     * Hides the keyboard before closing so it does not stay up over the previous screen.
     */
    @Override
    public void finish() {
        KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        super.finish();
    }

    /**
     * Steps back from the billing panel to the card panel and finishes only from the card panel;
     * each show method re-adds its panel after this clears mainView.
     */
    @Override
    public void onBackPressed() {
        KeyboardHelper.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();

        if (isEditingBillingInfo) {
            showAddCardView();
        } else {
            finish();
        }

    }

    /**
     * restoreState must run before the setup methods so the mirrored values, selections and
     * isEditingBillingInfo are in place when the views are built; the last step shows whichever
     * panel was active.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        // After a configuration change this returns the presenter handed back by
        // onRetainCustomNonConfigurationInstance, so the same instance continues.
        presenter = (CheckoutPresenter) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            presenter = new CheckoutPresenter();
        }

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.activity_add_payment_card);
        mainView = findViewById(R.id.main_view);
        mainView.setLayoutTransition(new LayoutTransition());

        // TextView.setError with a drawable needs bounds already set, so they are set here once to
        // the icon's intrinsic size.
        hazardDrawable = ContextCompat.getDrawable(this, R.drawable.hazard);
        hazardDrawable.setBounds(0, 0, hazardDrawable.getIntrinsicWidth(), hazardDrawable.getIntrinsicHeight());

        AppInitializer.initialize();

        studioId = Application.getInstance().getStudioSettings().getStudioID();
        // An intent extra overrides the restored checkout flag; the restored value is used only
        // when the extra is missing.
        isCheckout = getIntent().getBooleanExtra("IS_CHECKOUT", isCheckout);
        isUploadToSubscriber = getIntent().getBooleanExtra("UPLOAD_TO_SUBSCRIBER", false);
        if (getIntent().hasExtra("ACCEPTED_CARDS")) {
            acceptedCards = getIntent().getStringArrayExtra("ACCEPTED_CARDS");
        }

        setupToolbar();
        setupAddCardView();
        setupBillingInfoView();

        if (isEditingBillingInfo) {
            showBillingInfoView();
        } else {
            showAddCardView();
        }
    }

    /**
     * Titles the single action from the current panel, since the menu can be built after a
     * restored billing panel is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.one_action_menu, menu);
        menuItem = menu.findItem(R.id.menu_item);
        menuItem.setTitle(isEditingBillingInfo ? R.string.save_button_text : R.string.next);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The single menu action is told apart by its current title: Next runs onNextClicked and Save
     * runs validate-and-submit. Up goes to onBackPressed and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_item:
                if (menuItem.getTitle().equals(getResources().getString(R.string.next))) {
                    onNextClicked();
                } else if (menuItem.getTitle().equals(getResources().getString(R.string.save_button_text))) {
                    if (validateBillingInfo()) {
                        submitCard();
                    }
                }
                break;
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with detachView in onStop, so the presenter holds this view only between onResume
        // and onStop.
        presenter.attachView(this);
    }

    /**
     * Hands the presenter to the framework so onCreate can reuse it after recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    /**
     * Refreshes the mirror fields first, then saves them with the panel flag and the
     * intent-derived options; indices are written only when non-null, so restoreState's
     * containsKey checks keep null meaning no selection.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveFormState();

        outState.putString(KEY_FULL_NAME, fullNameText);
        outState.putString(KEY_CREDIT_CARD, creditCardText);
        outState.putString(KEY_EXPIRATION_DATE, expirationText);
        outState.putBoolean(KEY_STORE_CARD_CHECKED, storeCardChecked);

        if (countryIndex != null) {
            outState.putInt(KEY_COUNTRY, countryIndex);
        }
        outState.putString(KEY_ADDRESS, addressText);
        outState.putString(KEY_CITY, cityText);
        outState.putString(KEY_ZIP, zipText);
        if (stateIndex != null) {
            outState.putInt(KEY_STATE, stateIndex);
        }

        outState.putBoolean(KEY_IN_BILLING_INFO, isEditingBillingInfo);

        outState.putBoolean("IS_CHECKOUT", isCheckout);
        outState.putBoolean("UPLOAD_TO_SUBSCRIBER", isUploadToSubscriber);
        outState.putStringArray("ACCEPTED_CARDS", acceptedCards);
    }

    @Override
    protected void onStop() {
        super.onStop();

        presenter.detachView();
    }

    /**
     * Builds the launch intent; accepted cards come from the configuration's credit-card rules, or
     * stay null when those are absent. The upload flag is true when the configuration lists at
     * least one payment method and is left out entirely when the configuration is null, so
     * onCreate reads it as false.
     */
    public static Intent createIntent(
            Context context,
            PaymentConfiguration paymentConfiguration,
            boolean isCheckout) {

        String[] acceptedCards = null;

        if (paymentConfiguration != null && paymentConfiguration.getCreditCardRules() != null) {
            acceptedCards = paymentConfiguration.getCreditCardRules().getCreditCardTypesAccepted();
        }

        Intent intent = new Intent(context, AddPaymentCardActivity.class)
                .putExtra("IS_CHECKOUT", isCheckout)
                .putExtra("ACCEPTED_CARDS", acceptedCards);

        if (paymentConfiguration != null) {
            boolean uploadToSubscriber = false;
            if (!CollectionUtils.isEmpty(paymentConfiguration.getPaymentMethods())) {
                uploadToSubscriber = true;
            }
            intent.putExtra("UPLOAD_TO_SUBSCRIBER", uploadToSubscriber);
        }
        return intent;
    }

    /**
     * Any presenter failure is shown as the generic error toast.
     */
    @Override
    public void onError(Exception e) {
        Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Inflates one dropdown row, with no parent, showing the given text.
     */
    private TextView createDropDownView(String text) {
        TextView tv = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.simple_spinner_dropdown_light_black_thin, null);
        tv.setText(text);

        return tv;
    }

    /**
     * A null bundle means a fresh start, leaving every field at its default.
     */
    private void restoreState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fullNameText = savedInstanceState.getString(KEY_FULL_NAME);
            creditCardText = savedInstanceState.getString(KEY_CREDIT_CARD);
            expirationText = savedInstanceState.getString(KEY_EXPIRATION_DATE);
            storeCardChecked = savedInstanceState.getBoolean(KEY_STORE_CARD_CHECKED);

            if (savedInstanceState.containsKey(KEY_COUNTRY)) {
                countryIndex = savedInstanceState.getInt(KEY_COUNTRY);
            }
            addressText = savedInstanceState.getString(KEY_ADDRESS);
            cityText = savedInstanceState.getString(KEY_CITY);
            zipText = savedInstanceState.getString(KEY_ZIP);
            if (savedInstanceState.containsKey(KEY_STATE)) {
                stateIndex = savedInstanceState.getInt(KEY_STATE);
            }

            isCheckout = savedInstanceState.getBoolean("IS_CHECKOUT", false);
            isUploadToSubscriber = savedInstanceState.getBoolean("UPLOAD_TO_SUBSCRIBER", false);
            acceptedCards = savedInstanceState.getStringArray("ACCEPTED_CARDS");

            isEditingBillingInfo = savedInstanceState.getBoolean(KEY_IN_BILLING_INFO);
        }
    }

    /**
     * DatePicker months and Calendar months are both zero-based, so monthOfYear 2 sets the third
     * month and EXPIRATION_FORMAT prints it as "3/" plus the year; the picked date also re-enables
     * the field and clears its error.
     */
    private void showExpirationPicker(@StringRes int titleId) {
        getDialogHelper().showDatePickerDialog(titleId, (view, year, monthOfYear, dayOfMonth) -> {
            Calendar calendar = Calendar.getInstance();
            CalendarUtils.clearTime(calendar);

            calendar.set(year, monthOfYear, dayOfMonth);
            expirationEditText.setEnabled(true);
            expirationEditText.setText(EXPIRATION_FORMAT.format(calendar));
            DialogFactory.clearError(expirationLayout, expirationEditText);
        });
    }

    /**
     * Replaces the state rows with a loading row and disables the spinner until RegionService
     * reports the provinces for this country.
     */
    private void loadProvinces(final WorldRegionCountry country) {
        stateAdapter.clear();
        stateAdapter.add(getString(R.string.progress_dialog_loading_message));
        stateAdapter.notifyDataSetChanged();
        stateSpinner.setEnabled(false);

        RegionService.getInstance().getProvinces(country,
                list -> {
                    stateAdapter.clear();
                    provinces = new ArrayList<>();
                    // With no provinces the spinner stays disabled, the postal-code key becomes
                    // Done, and the empty provinces list makes validation skip the state and
                    // submitCard send "00".
                    if (list == null || list.size() == 0) {
                        stateSpinner.setEnabled(false);
                        zipEditText.setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
                        stateAdapter.add(getResources().getString(R.string.no_provinces_message));
                    } else {
                        provinces.addAll(list);
                        zipEditText.setImeActionLabel(getResources().getString(R.string.next), EditorInfo.IME_ACTION_NEXT);
                        zipLayout.invalidate();
                        stateSpinner.setEnabled(true);

                        stateAdapter.add(getResources().getString(R.string.stateprovince_placeholder));
                        // Clears the previous country's state code so a stale code is not sent
                        // before a new state is picked.
                        stateCode = "";

                        for (WorldRegionProvince province : provinces) {
                            stateAdapter.add(province.getName());
                        }

                        // Reapplies a restored state position; after a country change stateIndex
                        // is null, so the placeholder is selected.
                        stateSpinner.setSelection(stateIndex != null ? stateIndex : 0);
                    }
                    stateAdapter.notifyDataSetChanged();
                }, null);
    }

    /**
     * Turns the add request into the client card model: month padded to two digits (3 becomes
     * "03"), year unpadded, street entries joined with commas. The last-four field receives the
     * request's full card number; addCardToClient takes its last four characters when matching.
     */
    private ClientCreditCard toClientCreditCard(ConnectCreditCardPaymentAddRequest request) {
        ClientCreditCard paymentInfo = new ClientCreditCard();
        paymentInfo.setExpMonth(String.format(Locale.US, "%02d", request.getExpirationMonth()));
        paymentInfo.setExpYear(String.format(Locale.US, "%d", request.getExpirationYear()));
        paymentInfo.setLastFour(request.getCardNumber());
        paymentInfo.setCardHolder(request.getBillingInfo().getName());
        paymentInfo.setAddress(TextUtils.join(",", request.getBillingInfo().getAddress().getStreet()));
        paymentInfo.setCity(request.getBillingInfo().getAddress().getCity());
        final String countryCode = request.getBillingInfo().getAddress().getCountryCode();
        final String stateCode = request.getBillingInfo().getAddress().getStateCode();
        String state;
        // US and Canada keep the chosen state code; every other country sends "OU".
        if ("US".equalsIgnoreCase(countryCode) || "CA".equalsIgnoreCase(countryCode)) {
            state = stateCode;
        } else {
            // Outside the US and Canada a fixed state code is sent
            state = "OU";
        }
        // When the country has no provinces "00" replaces either value, even for US or Canada.
        paymentInfo.setState(provinces.isEmpty() ? "00" : state);
        paymentInfo.setPostalCode(request.getBillingInfo().getAddress().getPostalCode());

        return paymentInfo;
    }

    /**
     * Uploads the card to the current user's client record, then confirms it by fetching the
     * studio's payment methods and matching one, reporting through the same listeners submitCard
     * passes to the direct route.
     */
    public void addCardToClient(
            final ConnectCreditCardPaymentAddRequest request,
            final Response.Listener<PaymentMethod> successListener,
            final Response.ErrorListener errorListener) {
        getDialogHelper().showProgressDialog();
        //Let's prevent previous request result to be delivered
        if (clientCreditCardRequest != null) {
            clientCreditCardRequest.cancel();
        }

        // The client carries only the current user's client id and the converted card.
        final Client client = new Client();
        client.setId(getCredentialsManager().getCurrentUser().getClientId());

        final ClientCreditCard paymentInfo = toClientCreditCard(request);
        client.setClientCreditCard(paymentInfo);

        Map<String, String> map = new HashMap<>();
        map.put("ClientCreditCard", "");
        clientCreditCardRequest = new ClientCreditCardRequest(client, map,
                error -> {
                    clientCreditCardRequest = null;
                    errorListener.onErrorResponse(null);
                },
                response -> {
                    if (response.isSuccess()) {
                        // A successful upload is confirmed by finding a credit card with the same
                        // last four digits, expiration month and year; the first match goes to
                        // successListener and no match is reported as an error.
                        PaymentMethodService.getPaymentMethods(studioId,
                                paymentMethods -> {
                                    boolean found = false;
                                    if (paymentMethods != null) {
                                        // The length check guards the substring, so a value
                                        // shorter than four characters skips matching and ends as
                                        // not found.
                                        int stringLength = paymentInfo.getLastFour().length();
                                        if (stringLength >= 4) {
                                            final String last4 = paymentInfo.getLastFour().substring(stringLength - 4, stringLength);

                                            for (PaymentMethod paymentMethod : paymentMethods) {
                                                // Pads the fetched month to two digits so it
                                                // compares equal to the "%02d" month in paymentInfo,
                                                // e.g. 7 becomes "07".
                                                String expirationMonth = String.format(Locale.US, "%02d", paymentMethod.getExpirationMonth());
                                                if ("CreditCard".equals(paymentMethod.getType()) &&
                                                        last4.equals(paymentMethod.getCardLastFour()) &&
                                                        paymentInfo.getExpMonth().equals(expirationMonth) &&
                                                        paymentInfo.getExpYear().equals(paymentMethod.getExpirationYear())) {
                                                    found = true;
                                                    successListener.onResponse(paymentMethod);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (!found) {
                                        errorListener.onErrorResponse(null);
                                    }
                                },
                                errorListener);
                    } else {
                        // A non-success upload clears the flag and re-runs submitCard, which then
                        // sends the card through PaymentMethodService instead.
                        isUploadToSubscriber = false;
                        submitCard();
                    }
                    clientCreditCardRequest = null;
                });
        clientCreditCardRequest.execute();
    }

    /**
     * Returns RESULT_OK with the last four digits, whether the store box was checked, a
     * cards-changed flag and the payment method as JSON, then closes the screen.
     */
    private void returnPaymentMethod(String lastFour, PaymentMethod paymentMethod) {
        Intent intent = new Intent();
        intent.putExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR", lastFour);
        intent.putExtra("IS_STORED", storeCardCheckBox.isChecked());
        intent.putExtra("CARDS_CHANGED", true);

        setResult(RESULT_OK, intent);

        intent.putExtra("ADD_CARD_EXTRA", PaymentMethodConverter.toJson(paymentMethod));

        finish();
    }

    /**
     * Shows or dismisses the shared progress dialog; addCardToClient also opens it directly.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            getDialogHelper().showProgressDialog();
        } else {
            getDialogHelper().dismissProgressDialog();
        }
    }

    /**
     * The presenter reports countries when RegionService had none cached. This replaces the
     * loading row and adds the placeholder so positions stay offset by one.
     */
    @Override
    public void onCountriesLoaded(List<WorldRegionCountry> countriesList, int selectedIndex) {
        List<String> countryNames = new ArrayList<>();
        countryNames.add(getResources().getString(R.string.country_placeholder));

        // The country listener indexes this list with position - 1, so it must be replaced
        // together with the adapter rows below.
        this.countries = countriesList;
        for (WorldRegionCountry country : countriesList) {
            countryNames.add(country.toString());
        }
        countryAdapter.clear();
        countryAdapter.addAll(countryNames);
        countryAdapter.notifyDataSetChanged();

        // The selection is applied only when countries arrived; an empty list leaves just the
        // placeholder row.
        if (this.countries != null && this.countries.size() > 0) {
            countrySpinner.setSelection(selectedIndex + 1);
        }
    }
}
