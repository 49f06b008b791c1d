/*
 * Runs a point-of-sale checkout screen that turns the one item named in the launching Intent into
 * a cart, lets the user add a promo code, gift card, account credit or card, and submits the
 * purchase. onResume attaches the activity as listener to CheckoutPresenter and, when no cart is
 * held yet, loads the payment configuration; onPaymentConfigLoaded then creates or reloads the
 * cart, and onCartLoaded either submits again with an auto-applied payment, buys a contract, or
 * redraws the rows. CheckoutState holds the cart, payment configuration, payment methods and the
 * CartSnapshot of chosen payments, and it is written into the saved-instance bundle. The presenter
 * survives configuration changes as the non-configuration instance. The checkoutInProgress flag
 * marks a pending submission, so resuming only waits instead of loading the cart again.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.preference.PreferenceManager;

import shared.core.common.util.format.money.MoneyConverter;
import shared.core.data.user.User;
import shared.core.data.user.storage.giftcard.GiftCardService;
import shared.core.sales.util.CheckoutUtils;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.weldaza.carousel.R;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.AppConfig;
import com.weldaza.fma.domain.view.CheckoutPresenter;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.Analytics;
import com.weldaza.fma.util.CartSnapshot;
import com.weldaza.fma.util.CheckoutState;
import com.weldaza.fma.util.DialogFactory;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableTinter;
import com.weldaza.fma.util.KeyboardHelper;
import com.weldaza.fma.util.SiteSettings;
import com.weldaza.fma.views.fragments.dialogs.ConfirmationDialog;
import com.weldaza.fma.views.fragments.dialogs.InputDialog;
import com.weldaza.fma.views.widgets.BookAndBuyHeader;
import com.weldaza.fma.views.widgets.MiniContractSummaryView;
import com.weldaza.fma.views.widgets.SuccessButton;
import com.weldaza.fma.views.widgets.custom.TotalsRowView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItemDiscount;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.util.JsonHelper;
import com.mindbodyonline.android.views.dialogs.material.ActionDialog;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the presenter's cart, error, payment and gift card listener and as a site listener; the
 * presenter holds these listeners only between onResume and onPause, where they are set and
 * cleared.
 */
public class POSCheckoutActivity extends FMAActionBarActivity implements CheckoutPresenter.CartLoadListener, CheckoutPresenter.ErrorListener, CheckoutPresenter.PaymentListener, CheckoutPresenter.GiftCardListener, SiteSettings.SiteListener {

    private static final String TAG = POSCheckoutActivity.class.getSimpleName();
    /**
     * Bundle key for checkoutInProgress, prefixed with the class's simple name so it stays apart
     * from the "ShoppingCart.ARG_*" keys stored in the same bundle.
     */
    private static final String CHECKOUT_IN_PROGRESS_KEY = TAG + ".SAVED_INSTANCE_UPLOADS_ONGOING";

    /**
     * Each factory method sets one of the purchase sources catalogItem, catalogPackage,
     * cartPackage or productId; getItemName reads them in the order cartPackage, catalogItem,
     * catalogPackage, productId.
     */
    @Nullable
    private CatalogItem catalogItem;

    @Nullable
    private CatalogPackage catalogPackage;

    /**
     * Starts as the contract passed to newIntentForContract, but onCartLoaded replaces it with the
     * package found in each loaded cart, and it may be given a contract payment method before
     * purchase.
     */
    @Nullable
    private CartPackage cartPackage;

    /**
     * Boxed so that "no product" stays distinct from an ID of zero; restoreState sets it only when
     * the key is present.
     */
    @Nullable
    Long productId;

    @Nullable
    private ClassTypeObject classType;

    @Nullable
    private Appointment appointment;

    @Nullable
    private ClassSchedule enrollment;

    /**
     * Either a new presenter or the one handed over by onRetainCustomNonConfigurationInstance
     * before a configuration change, so requests started by the previous instance report back to
     * this one.
     */
    private CheckoutPresenter presenter;

    /**
     * Replaced as a whole when the payment selection screen returns its own copy in
     * onActivityResult.
     */
    private CheckoutState checkoutState;

    private NumberFormat currencyFormat;

    private boolean ownsPresenter;

    private AppConfig appConfig;

    private InputDialog promoCodeDialog;
    private InputDialog giftCardDialog;
    
    private ActionDialog errorDialog;
    private ActionDialog accountCreditDialog;
    private ActionDialog giftCardConfirmDialog;
    private ActionDialog todaysTotalDialog;
    private ActionDialog addCardDialog;
    private ConfirmationDialog cardAddedDialog;
    private ActionDialog cartFailureDialog;
    private ActionDialog checkoutFailureDialog;
    private View rootView;

    private BookAndBuyHeader headerView;
    private TextView cartText;
    private MiniContractSummaryView contractSummary;

    private TextView addPromoCodeText;
    private RelativeLayout appliedPromoLayout;
    private TextView appliedPromoText;
    private TextView appliedPromoAmount;

    private TextView addGiftCardText;
    private RelativeLayout appliedGiftCardLayout;
    private TextView appliedGiftCardText;
    private TextView appliedGiftCardAmount;

    private RelativeLayout accountBalanceLayout;
    private TextView accountBalanceText;
    private TextView accountBalanceAmount;

    private TextView newPaymentMethodText;
    private View paymentMethodLayout;
    private TextView changePaymentMethodText;
    private TextView paymentMethodText;

    private TotalsRowView totalsRow;

    private View buyMessageText;

    private SuccessButton checkoutButton;

    private DialogHelper dialogHelper;
    private DrawableTinter drawableTinter;
    private Locale locale;

    /**
     * Set before any submission, payment update or contract purchase and after a card is added;
     * cleared by refreshCheckoutViews and by the failure callbacks, and saved across recreation.
     */
    private boolean checkoutInProgress;
    private SharedPreferences preferences;
    /**
     * Set only for bookable items when checkout starts; onCheckoutSuccess runs it in place of its
     * default branch, which makes the same returnToMain call.
     */
    private Runnable pendingAction;

    /**
     * The product ID goes in as a long extra, unlike the other sources, which are sent as JSON
     * strings.
     */
    public static Intent newIntentForProduct(@NonNull Context context,
                                             @NonNull Long productId,
                                             @Nullable ClassTypeObject classType,
                                             @Nullable Appointment appointment,
                                             @Nullable ClassSchedule enrollment) {
        Intent intent =  new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_PRODUCT_ID", productId);
        putBookingExtras(intent, classType, appointment, enrollment);
        return intent;
    }

    public static Intent newIntentForService(@NonNull Context context,
                                             @NonNull CatalogItem catalogItem,
                                             @Nullable ClassTypeObject classType,
                                             @Nullable Appointment appointment,
                                             @Nullable ClassSchedule enrollment) {

        Intent intent =  new Intent(context, POSCheckoutActivity.class);
        // Sent as a JSON string; restoreState reads it back with a TypeToken for CatalogItem.
        intent.putExtra("ShoppingCart.ARG_SERVICE", JsonHelper.toJson(catalogItem));
        putBookingExtras(intent, classType, appointment, enrollment);
        return intent;
    }

    public static Intent newIntentForPackage(@NonNull Context context,
                                             @NonNull CatalogPackage catalogPkg,
                                             @Nullable ClassTypeObject classType,
                                             @Nullable Appointment appointment,
                                             @Nullable ClassSchedule enrollment) {
        Intent intent =  new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_PACKAGE", JsonHelper.toJson(catalogPkg));
        putBookingExtras(intent, classType, appointment, enrollment);
        return intent;
    }

    /**
     * Contracts carry no booking extras, so no header is shown for them.
     */
    public static Intent newIntentForContract(@NonNull Context context, @NonNull CartPackage cartPackage) {
        // Only the contract key is set, so classType, appointment and enrollment read back as null
        // and hasBookableItem is false.
        Intent intent =  new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_CONTRACT", JsonHelper.toJson(cartPackage));
        return intent;
    }

    /**
     * All three booking extras are written even when null; a null extra reads back as null in
     * restoreState, and the non-null one later picks the header shown.
     */
    private static Intent putBookingExtras(@NonNull Intent intent,
                                           @Nullable ClassTypeObject classType,
                                           @Nullable Appointment appointment,
                                           @Nullable ClassSchedule enrollment) {
        intent.putExtra("ShoppingCart.ARG_CLASS", classType);
        intent.putExtra("ShoppingCart.ARG_APPOINTMENT", appointment);
        intent.putExtra("ShoppingCart.ARG_ENROLLMENT", enrollment);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_pos_checkout);
        //set up models
        checkoutState = CheckoutState.fromBundle(savedInstanceState);
        currencyFormat = CheckoutUtils.getCurrencyFormat();
        // The locale comes from the location settings, not the device, and is only passed on to
        // the contract summary.
        locale = LocationMBOSettings.getLocale(AppConfig.getInstance(this).getLocationSettings());
        // Read later for the site ID written into saved gift card records.
        appConfig = AppConfig.getInstance(this);

        //set up view helpers
        dialogHelper = new DialogHelper(this);
        drawableTinter = new DrawableTinter();
        // Default shared preferences hold the identifier of the last used contract payment method,
        // read by applyLastUsedPaymentMethod and applyContractPaymentMethod.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //set up bundle
        Bundle extras = getIntent().getExtras();
        // Extras are read first and saved state second, so values written by onSaveInstanceState,
        // such as a cartPackage taken from a loaded cart, overwrite the launch extras.
        if (extras != null) {
            restoreState(extras);
        }
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        //set up presenter
        ownsPresenter = true;
        // Returns whatever onRetainCustomNonConfigurationInstance handed over before a
        // configuration change, and null on a fresh start, in which case a new presenter is built.
        presenter = (CheckoutPresenter) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            presenter = new CheckoutPresenter();
        }

        //set up views
        rootView = findViewById(android.R.id.content);

        // headerView is looked up only for bookable items and stays null otherwise; setupHeader is
        // reached only through this check.
        if (hasBookableItem()) {
            headerView = findViewById(R.id.view_item_header_info);
            setupHeader();
        }
        setupToolbar();
        cartText = findViewById(R.id.text_cart);
        contractSummary = findViewById(R.id.view_contract_details_summary);
        setupContractDisplay();
        bindPromoViews();
        bindGiftCardViews();
        bindAccountBalanceViews();
        newPaymentMethodText = findViewById(R.id.text_new_payment_method);
        paymentMethodLayout = findViewById(R.id.layout_payment_method);
        paymentMethodText = findViewById(R.id.text_payment_method);
        changePaymentMethodText = findViewById(R.id.text_change_payment_method);
        totalsRow = findViewById(R.id.view_totals_row);
        buyMessageText = findViewById(R.id.text_buy_message);
        checkoutButton = findViewById(R.id.button_checkout);
        // Checkout is started only through onCheckoutClicked, which first checks the cart's
        // payment status.
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutClicked();
            }
        });
        // The dialog's callback applies the selected payments, which sends the card chosen in
        // onActivityResult to the presenter.
        cardAddedDialog = DialogFactory.createCardAddedDialog(
                getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG", dialogInterface -> applySelectedPayments());
        // Both failure dialogs are found by tag or built here, so a dialog the fragment manager
        // kept across recreation gets new listeners tied to this instance.
        setupDialogs();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the presenter to the next instance; onSaveInstanceState has already cleared
        // ownsPresenter so onDestroy leaves it alive.
        return presenter;
    }

    /**
     * Serves both intent extras and saved state because both use the same keys; productId keeps
     * its value when the key is absent, and checkoutInProgress defaults to false.
     */
    private void restoreState(Bundle savedInstanceState) {
        catalogItem = JsonHelper.fromJson(savedInstanceState.getString("ShoppingCart.ARG_SERVICE"), new TypeToken<CatalogItem>(){}.getType());
        if (savedInstanceState.containsKey("ShoppingCart.ARG_PRODUCT_ID")) {
            productId = savedInstanceState.getLong("ShoppingCart.ARG_PRODUCT_ID");
        }
        catalogPackage = JsonHelper.fromJson(savedInstanceState.getString("ShoppingCart.ARG_PACKAGE"), new TypeToken<CatalogPackage>(){}.getType());
        cartPackage = JsonHelper.fromJson(savedInstanceState.getString("ShoppingCart.ARG_CONTRACT"), new TypeToken<CartPackage>(){}.getType());
        classType = savedInstanceState.getParcelable("ShoppingCart.ARG_CLASS");
        appointment = savedInstanceState.getParcelable("ShoppingCart.ARG_APPOINTMENT");
        enrollment = savedInstanceState.getParcelable("ShoppingCart.ARG_ENROLLMENT");
        checkoutInProgress = savedInstanceState.getBoolean(CHECKOUT_IN_PROGRESS_KEY, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is destroyed only while this screen owns it. onSaveInstanceState clears
        // ownsPresenter so a presenter being retained across recreation stays alive.
        if (ownsPresenter) {
            presenter.destroy();
        }
        // Cleared here, so showLoading does nothing for callbacks that arrive after destroy.
        dialogHelper = null;
    }

    private void setupHeader() {
        headerView.setVisibility(hasBookableItem() ? View.VISIBLE : View.GONE);
        headerView.inflate();

        // Only one header is shown, chosen from the first non-null of class, appointment and
        // enrollment in that order.
        if (classType != null) {
            headerView.initWithClass(classType);
        } else if (appointment != null) {
            headerView.initWithAppointment(appointment);
        } else if (enrollment != null) {
            headerView.initWithEnrollment(enrollment);
        }
    }

    private void bindPromoViews() {
        // A dialog kept by the fragment manager after recreation is reused rather than duplicated;
        // the positive listener is attached in both cases so it calls this instance's presenter.
        promoCodeDialog = (InputDialog) getSupportFragmentManager().findFragmentByTag("PROMO_CODE_DIALOG_TAG");

        if (promoCodeDialog == null) {
            promoCodeDialog = new InputDialog();
            promoCodeDialog.setHint(R.string.promo_code_hint);
            promoCodeDialog.setTitle(R.string.promo_code_title);
            promoCodeDialog.setInputType(InputType.TYPE_CLASS_TEXT);
            promoCodeDialog.setMessage(R.string.promo_code_message);
            promoCodeDialog.setPositiveButton(R.string.redeem);
            promoCodeDialog.setDialogTag("PROMO_CODE_DIALOG_TAG");
        }

        // Blank input sends nothing, yet the dialog is still cleared and dismissed; non-blank
        // input shows progress and asks the presenter to apply the code, with the result coming
        // back through the presenter's listeners.
        promoCodeDialog.setPositiveListener(new ActionDialog.ButtonListener<InputDialog>() {
            @Override
            public void onClick(InputDialog dialog, View view) {
                KeyboardHelper.hideKeyboard(view.getContext(), view);
                String promoCode = dialog.getInputText();
                if (!TextUtils.isEmpty(promoCode)) {
                    showLoading();
                    presenter.applyPromoCode(promoCode);
                }
                // Clearing the field means the next opening starts empty instead of showing the
                // previous code.
                dialog.setInputText(null);
                dialog.dismiss();
            }
        });

        addPromoCodeText = findViewById(R.id.text_add_promo_code);
        Drawable drawable = drawableTinter.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green, R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addPromoCodeText, drawable, null, null, null);
        addPromoCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoCodeDialog.showDialog(getSupportFragmentManager());
                Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Add promo code"});
            }
        });

        appliedPromoLayout = findViewById(R.id.layout_applied_promo_code);
        appliedPromoAmount = findViewById(R.id.text_applied_promo_code_amount);
        appliedPromoText = findViewById(R.id.text_applied_promo_code);
        drawable = drawableTinter.getTintedDrawable(this, R.drawable.ic_mb_remove_24dp_grey, R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(appliedPromoText, drawable, null, null, null);
        // setupPromoRow shows this layout only when the cart has a promo code, so the discount
        // item passed for removal is the one currently applied.
        appliedPromoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                presenter.removePromoCode(CheckoutUtils.getPromoCodeItem(checkoutState.getCart()));
                Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Remove promo code"});
            }
        });
    }

    private void bindGiftCardViews() {
        giftCardDialog = (InputDialog) getSupportFragmentManager().findFragmentByTag("GIFT_CARD_DIALOG_TAG");

        if (giftCardDialog == null) {
            giftCardDialog = new InputDialog();
            giftCardDialog.setHint(R.string.gift_card_hint);
            giftCardDialog.setTitle(R.string.gift_card_label);
            // Gift card numbers are entered with a numeric keyboard, while the promo dialog takes
            // free text.
            giftCardDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            giftCardDialog.setMessage(R.string.gift_card_message);
            giftCardDialog.setPositiveButton(R.string.redeem);
            giftCardDialog.setDialogTag("GIFT_CARD_DIALOG_TAG");
        }

        giftCardDialog.setPositiveListener(new ActionDialog.ButtonListener<InputDialog>() {
            @Override
            public void onClick(InputDialog dialog, View view) {
                String giftCardNumber = dialog.getInputText();
                if (!TextUtils.isEmpty(giftCardNumber)) {
                    showLoading();
                    // The outcome arrives in onGiftCardRedeemed or onGiftCardError.
                    presenter.redeemGiftCard(giftCardNumber);
                }
                dialog.setInputText(null);
                dialog.dismiss();
            }
        });

        addGiftCardText = findViewById(R.id.text_add_gc);
        Drawable drawable = drawableTinter.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green, R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addGiftCardText, drawable, null, null, null);
        addGiftCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftCardDialog.showDialog(getSupportFragmentManager());
                Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Add gift card"});
            }
        });

        // Visibility, text and clicks for these rows are set later by setupGiftCardRow after each
        // cart load.
        appliedGiftCardLayout = findViewById(R.id.layout_applied_gift_card);
        appliedGiftCardAmount = findViewById(R.id.text_applied_gift_card_amount);
        appliedGiftCardText = findViewById(R.id.text_applied_gift_card);
    }

    /**
     * Only finds the views and sets the initial add icon; setupAccountBalanceRow sets visibility,
     * text and the click action once a cart is loaded.
     */
    private void bindAccountBalanceViews() {
        accountBalanceLayout = findViewById(R.id.layout_applied_account_balance);
        accountBalanceAmount = findViewById(R.id.text_applied_account_balance_amount);
        accountBalanceText = findViewById(R.id.text_applied_account_balance);
        Drawable drawable = drawableTinter.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green, R.color.successAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(accountBalanceText, drawable, null, null, null);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The home button shows a white close icon, and onOptionsItemSelected finishes the
            // screen when it is tapped.
            Drawable drawable = drawableTinter.getTintedDrawable(this, R.drawable.ic_close_white_24dp, android.R.color.white);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setTitle(R.string.checkout_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing finishes the screen without touching the cart, then still hands the item to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are set before loading so the callbacks started by loadCartIfNeeded reach this
        // activity; onPause clears them again.
        registerPresenterCallbacks();
        loadCartIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.clearListeners();
        // Progress is hidden on pause; loadCartIfNeeded shows it again on resume if a checkout is
        // still pending.
        dialogHelper.hideProgress();
    }

    private void registerPresenterCallbacks() {
        presenter.setCartLoadListener(this);
        presenter.setErrorListener(this);
        presenter.setPaymentListener(this);
        presenter.setGiftCardListener(this);
    }

    /**
     * Chooses one of three paths: a pending checkout only shows progress, and not while the card
     * added dialog is attached and waiting for the user; with no cart it fetches the payment
     * configuration, which leads to createCart or reloadCart; otherwise it redraws from the cart
     * already held.
     */
    private void loadCartIfNeeded() {
        if (checkoutInProgress) {
            if (cardAddedDialog != null && !cardAddedDialog.isAdded()) {
                showLoading();
            }
        } else if (checkoutState.getCart() == null) {
            showLoading();
            presenter.loadPaymentConfiguration();
        } else {
            refreshCheckoutViews();
        }
    }

    /**
     * Every path that finishes a cart load ends here and clears checkoutInProgress; the failure
     * callbacks clear it too.
     */
    private void refreshCheckoutViews() {
        checkoutInProgress = false;
        dialogHelper.hideProgress();
        setupPromoRow();
        setupGiftCardRow();
        setupAccountBalanceRow();
        setupContractDisplay();
        refreshPaymentMethods();
        refreshTotals();
        setupAddCardDialog();
    }

    // Shows the progress dialog unless it is already showing.
    private void showLoading() {
        if (dialogHelper != null && !dialogHelper.isProgressShowing()) {
            dialogHelper.showProgress();
        }
    }

    /**
     * Cart total minus the amount CheckoutUtils reports as applied for type "CreditCard" with flag
     * true; for example a total of 50.00 with 20.00 reported applied leaves 30.00, and any
     * positive result counts as a balance due.
     */
    private BigDecimal getRemainingDue() {
        return getTotal().subtract(
                CheckoutUtils.getAppliedTotal(checkoutState.getCart(), "CreditCard", true));
    }

    @Nullable
    private String getItemName() {
        // Returns null when no source matches, and for the product path also when no cart is
        // loaded yet or it has no items; the product path takes the name of the first cart item.
        String itemName = null;
        if (cartPackage != null) {
            itemName = cartPackage.getCatalogPackage().getName();
        } else if (catalogItem != null) {
            itemName = catalogItem.getName();
        } else if (catalogPackage != null) {
            itemName = catalogPackage.getName();
        } else if (productId != null && checkoutState.getCart() != null && checkoutState.getCart().getItems().length > 0) {
            itemName = checkoutState.getCart().getItems()[0].getItem().getName();
        }
        return itemName;
    }

    /**
     * Runs once in onCreate and again after every cart load; a null name leaves cartText with its
     * previous text, so before a cart exists the product path shows nothing new.
     */
    private void setupContractDisplay() {
        String itemName = getItemName();

        if (itemName != null) {
            cartText.setText(itemName);
        }

        // The contract summary is shown only for contracts, built from the template, autopay
        // price, location locale and payment configuration.
        contractSummary.setVisibility(cartPackage != null ? View.VISIBLE : View.GONE);
        if (cartPackage != null) {
            contractSummary.setContractTemplate(cartPackage.getCatalogPackage().getContractTemplate(),
                    cartPackage.getPricing().getAutopayPrice(),
                    locale,
                    checkoutState.getPaymentConfiguration());
        }
    }

    public void refreshPaymentMethods() {
        PaymentMethod contractPaymentMethod = null;
        List<PaymentMethod> paymentMethods = checkoutState.getCartSnapshot().getSelectedPaymentMethods();
        // Something is owed when a balance remains today or a contract has a positive autopay
        // price, so a contract that costs nothing today but bills 30.00 by autopay still asks for
        // a card.
        boolean hasBalance = hasBalanceDue() || hasAutopay();

        if (cartPackage != null) {
            contractPaymentMethod = cartPackage.getContractPaymentMethod();
        }

        // A contract's own payment method counts even when no payment is selected in the snapshot.
        boolean hasPaymentMethod = !paymentMethods.isEmpty() || contractPaymentMethod != null;

        // The "new payment method" prompt and the selected method layout never show together; with
        // nothing owed both are hidden.
        newPaymentMethodText.setVisibility(!hasPaymentMethod && hasBalance ? View.VISIBLE : View.GONE);

        // With at least one credit card on file the user picks from the selection screen, result
        // code 0; with none, the add card screen opens directly with request code 444.
        newPaymentMethodText.setOnClickListener(view -> {
            if (!CheckoutUtils.filterByType(
                    checkoutState.getPaymentMethods(), "CreditCard").isEmpty()) {
                startActivityForResult(POSSelectPaymentsActivity.newIntent(this, checkoutState), 0);
            } else {
                startActivityForResult(AddPaymentCardActivity.createIntent(this, checkoutState.getPaymentConfiguration(), false), 444);
            }
            Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Add credit card"});
        });

        paymentMethodLayout.setVisibility(hasPaymentMethod && hasBalance ? View.VISIBLE : View.GONE);
        // The contract's payment method takes priority for display over the payments chosen in the
        // snapshot.
        if (contractPaymentMethod != null) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                    CheckoutUtils.getCardIcon(CheckoutUtils.getCardBrand(contractPaymentMethod), this), null, null, null);
            paymentMethodText.setText(getString(R.string.pos_card_format, contractPaymentMethod.getCardLastFour()));
        } else if (hasPaymentMethod && hasBalance) {
            // Only the first credit card among the chosen methods is shown; if none is a credit
            // card, paymentMethodText keeps its earlier icon and text.
            for (PaymentMethod paymentMethod : paymentMethods) {
                if (paymentMethod.isCreditCard()) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                            CheckoutUtils.getCardIcon(CheckoutUtils.getCardBrand(paymentMethod), this), null, null, null);
                    paymentMethodText.setText(getString(R.string.pos_card_format, paymentMethod.getCardLastFour()));
                    break;
                }
            }
        }

        // Changing the method always goes through the selection screen, whose result is handled
        // under request code 0.
        changePaymentMethodText.setOnClickListener(view -> {
            startActivityForResult(POSSelectPaymentsActivity.newIntent(this, checkoutState), 0);
            Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Change payment method"});
        });
    }

    /**
     * Needs a loaded cart, since the totals are read from it; it is reached only through
     * refreshCheckoutViews after the cart is set.
     */
    public void refreshTotals() {
        BigDecimal totalDue = getRemainingDue();
        BigDecimal subTotal = getSubtotal();
        BigDecimal tax = checkoutState.getCart().getTotals().getTax();
        BigDecimal discount = checkoutState.getCart().getTotals().getDiscount();
        PaymentMethod accountCredit = CheckoutUtils.findAccountCredit(checkoutState.getPaymentMethods());
        // Only the amount of account credit already applied in the snapshot is shown, and zero
        // when none is applied, not the full balance on the account.
        BigDecimal accountBalance =
                checkoutState.getCartSnapshot().getAppliedAmount(accountCredit) != null ?
                        checkoutState.getCartSnapshot().getAppliedAmount(accountCredit) :
                        BigDecimal.ZERO;

        totalsRow.setTotals(
                totalDue,
                subTotal,
                tax,
                discount,
                accountBalance,
                checkoutState.getCart().getTotalAppliedGiftCardBalance(),
                checkoutState.getPaymentConfiguration());

        // The info icon is shown for contract carts that CartItemUtil reports as also holding
        // one-time items.
        boolean incompleteCart = cartPackage != null && CartItemUtil.hasOneTimeItems(checkoutState.getCart(), cartPackage);
        totalsRow.setInfoIcon(incompleteCart);
        // The buy message appears only when money is still due; a gift card that covers a 25.00
        // total leaves 0.00 and hides it.
        int buyingVisibility = totalDue.compareTo(BigDecimal.ZERO) > 0 ? View.VISIBLE : View.GONE;
        buyMessageText.setVisibility(buyingVisibility);

        if (cartPackage != null) {
            // The message is set only when the dialog is first created; a dialog found by tag
            // keeps the message it already had.
            todaysTotalDialog = (ActionDialog) getSupportFragmentManager()
                    .findFragmentByTag("TODAYS_TOTAL_DIALOG_TAG");
            if (todaysTotalDialog == null) {
                todaysTotalDialog = new ActionDialog();
                todaysTotalDialog.setDialogTag("TODAYS_TOTAL_DIALOG_TAG");
                todaysTotalDialog.setMessage(CheckoutUtils.getTodaysTotalMessage(checkoutState.getCart()));
                todaysTotalDialog.setPositiveButton(android.R.string.ok);
            }

            totalsRow.getTodaysTotalLabel().setOnClickListener(view -> {
                todaysTotalDialog.showDialog(getSupportFragmentManager());
                Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Today's total info button"});
            });
        }
    }

    /**
     * Sends the cart with the snapshot's payments to CheckoutUtils.submitCart, using a
     * CartCheckoutCallback bound to this activity; the site ID is parsed from the session's gym,
     * and Integer.valueOf throws NumberFormatException if that string is not numeric.
     */
    protected void checkoutCart() {
        checkoutInProgress = true;
        showLoading();
        int siteId = Integer.valueOf(Application.getInstance().getSessionManager().getGym().getSiteid());
        CheckoutUtils.submitCart(checkoutState.getCart(), checkoutState.getCartSnapshot().getPayments(), siteId, new CartCheckoutCallback(this));
    }

    /**
     * Sends the snapshot's payments to the presenter; called after the selection screen returns
     * and from the card added dialog.
     */
    protected void applySelectedPayments() {
        checkoutInProgress = true;
        showLoading();
        presenter.updatePayments(checkoutState.getCart(), checkoutState.getCartSnapshot().getPayments());
    }

    /**
     * Buys the contract through the presenter, reached from onCartLoaded once
     * applyContractPaymentMethod has stored a payment method on cartPackage.
     */
    protected void checkoutContract() {
        checkoutInProgress = true;
        showLoading();
        presenter.purchaseContract(cartPackage);
    }

    /**
     * Acts on the status code CheckoutUtils returns for the cart: 0 checks out, 1 shows the
     * multiple payment error, 4 and 6 ask for a card, and any other value does nothing.
     */
    protected void onCheckoutClicked() {
        switch (CheckoutUtils.getPaymentStatus(checkoutState.getCart())) {
            case 0:
                showLoading();
                if (hasBookableItem()) {
                    // Stored before checkout starts so that onCheckoutSuccess can run it.
                    pendingAction = () -> returnToMain("FRAGMENT_TAG_RESULT", 555);
                }

                presenter.checkout();
                break;
            case 1:
                showErrorDialog(R.plurals.pay_multiple_error_message);
                break;
            case 4:
            case 6:
                // Rebuilt before each show so its listener and contract flag match the current
                // cartPackage.
                setupAddCardDialog();
                addCardDialog.showDialog(getSupportFragmentManager());
                break;
        }
    }

    /**
     * The positive button dismisses the dialog and then applies account credit and submits; it is
     * rebuilt on each row refresh and again on tap, so the listener is attached to whatever
     * instance DialogFactory returns.
     */
    private void setupAccountCreditDialog() {
        accountCreditDialog = DialogFactory.createConfirmDialog(getSupportFragmentManager(), "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG",
                R.string.message_account_credit_usage, new ActionDialog.ButtonListener() {
            @Override
            public void onClick(ActionDialog dialog, View v) {
                dialog.dismiss();
                payWithAccountCredit();
            }
        });
    }

    /**
     * Same pattern as the account credit dialog: confirming dismisses it, applies the gift cards
     * and submits.
     */
    private void setupGiftCardDialog() {
        giftCardConfirmDialog = DialogFactory.createConfirmDialog(getSupportFragmentManager(), "GIFT_CARD_CONFIRMATION_DIALOG_TAG",
                R.string.message_gift_card_usage, new ActionDialog.ButtonListener() {
                    @Override
                    public void onClick(ActionDialog dialog, View v) {
                        dialog.dismiss();
                        payWithGiftCard();
                    }
                });
    }

    private void setupAddCardDialog() {
        // The flag tells DialogFactory whether the cart is a contract; confirming opens the add
        // card screen with request code 444, handled in onActivityResult.
        addCardDialog = DialogFactory.createAddCardDialog(getSupportFragmentManager(),  cartPackage != null, "ADD_A_CARD_DIALOG_TAG");
        addCardDialog.setPositiveListener(new ActionDialog.ButtonListener<ActionDialog>() {
            @Override
            public void onClick(ActionDialog dialog, View view) {
                startActivityForResult(AddPaymentCardActivity.createIntent(POSCheckoutActivity.this, checkoutState.getPaymentConfiguration(), false), 444);
                dialog.dismiss();
                Analytics.getInstance().trackEvent("(POS) | Tap Event", new Object[] {"Tap Event", "Add credit card"});
            }
        });
    }

    private void setupPromoRow() {
        CartDiscountItem promoCode = CheckoutUtils.getPromoCodeItem(checkoutState.getCart());
        // The promo name comes from the "PromoCode" property of the discount item's catalog entry
        // and is cast to String; a discount item without that property counts as no promo.
        String promoCodeName = promoCode != null ? (String) promoCode.getCatalogDiscountItem().getProperties().get("PromoCode") : null;
        boolean hasPromo = promoCodeName != null;

        appliedPromoLayout.setVisibility(hasPromo ? View.VISIBLE : View.GONE);
        addPromoCodeText.setVisibility(hasPromo ? View.GONE : View.VISIBLE);
        if (hasPromo) {
            // The amount shown is getDiscountTotal, the sum of item-level discounts linked to this
            // promo, not the cart's full discount figure.
            appliedPromoAmount.setText(getString(R.string.applied_amount_format, currencyFormat.format(getDiscountTotal())));
            appliedPromoText.setText(DialogFactory.formatLabel(
                    this,
                    promoCodeName,
                    getString(R.string.applied),
                    12,
                    true,
                    R.color.serviceLabelNormal));
        }
    }

    private void setupGiftCardRow() {
        List<PaymentMethod> giftCards = CheckoutUtils.getAppliedGiftCards(checkoutState.getCartSnapshot().getAppliedPayments());
        boolean hasGiftCard = !giftCards.isEmpty();
        Cart cart = checkoutState.getCart();
        // With a gift card applied, the cart's applied gift card balance is shown; otherwise the
        // combined balance of all gift card payment methods, so an unused card worth 40.00 shows
        // 40.00.
        BigDecimal giftCardBalance = hasGiftCard ?
                cart.getTotalAppliedGiftCardBalance() :
                CheckoutUtils.getTotalBalance(checkoutState.getPaymentMethods(), "GiftCard");

        bindAppliedRow(appliedGiftCardLayout,
                appliedGiftCardText,
                appliedGiftCardAmount,
                R.string.gift_card_label,
                giftCardBalance,
                hasGiftCard);

        // Built here so the confirm dialog exists with a listener before the row can be tapped.
        setupGiftCardDialog();

        appliedGiftCardLayout.setOnClickListener(view -> {
            List<PaymentMethod> appliedGiftCards = CheckoutUtils.getAppliedGiftCards(checkoutState.getCartSnapshot().getAppliedPayments());
            boolean giftCardApplied = !appliedGiftCards.isEmpty();
            BigDecimal availableBalance = CheckoutUtils.getTotalBalance(checkoutState.getPaymentMethods(), "GiftCard");
            // Pays at once when a gift card is already applied or the combined balance exceeds
            // what is due; for example 40.00 against 30.00 due pays at once, while 20.00 or
            // exactly 30.00 against 30.00 first asks for confirmation.
            if (giftCardApplied || (availableBalance.compareTo(getRemainingDue()) > 0)) {
                payWithGiftCard();
            } else {
                setupGiftCardDialog();
                giftCardConfirmDialog.showDialog(getSupportFragmentManager());
            }
        });
    }

    private void setupAccountBalanceRow() {
        // A missing account credit method gives a balance of zero, and the row then stays hidden
        // unless credit is already applied.
        PaymentMethod paymentMethod = CheckoutUtils.findAccountCredit(checkoutState.getPaymentMethods());
        boolean useCredit = CheckoutUtils.getAppliedAccountCredit(checkoutState.getCartSnapshot().getAppliedPayments()) != null;
        BigDecimal accountBalance = paymentMethod != null ?
                paymentMethod.getBalance() :
                BigDecimal.ZERO;
        // Once credit is applied, the row shows the applied amount from the snapshot instead of
        // the account balance.
        accountBalance = useCredit ?
                checkoutState.getCartSnapshot().getAppliedAmount(paymentMethod) :
                accountBalance;
        bindAppliedRow(accountBalanceLayout,
                accountBalanceText,
                accountBalanceAmount,
                R.string.account_credit_label,
                accountBalance,
                useCredit);

        setupAccountCreditDialog();
        accountBalanceLayout.setOnClickListener(view -> {
            boolean creditApplied = CheckoutUtils.getAppliedAccountCredit(checkoutState.getCartSnapshot().getAppliedPayments()) != null;
            // Unapplied credit is confirmed first; applied credit goes straight to
            // payWithAccountCredit, and what CheckoutUtils.applyAccountCredit does with credit
            // already applied is decided there.
            if (!creditApplied) {
                setupAccountCreditDialog();
                accountCreditDialog.showDialog(getSupportFragmentManager());
            } else {
                payWithAccountCredit();
            }
        });
    }

    private void setupDialogs() {
        setupCartFailureDialog();
        setupCheckoutFailureDialog();
    }

    /**
     * Found by tag or built once; the positive listener is set every time so that "try again"
     * reloads the payment configuration through this instance's presenter, restarting the create
     * or reload path.
     */
    private void setupCartFailureDialog() {
        cartFailureDialog = (ActionDialog) getSupportFragmentManager()
                .findFragmentByTag("CART_FAILURE_DIALOG_TAG");
        if (cartFailureDialog == null) {
            cartFailureDialog = new ActionDialog();
            cartFailureDialog.setMessage(R.string.generic_messsage_cart_error);
            cartFailureDialog.setNegativeButton(android.R.string.cancel);
            cartFailureDialog.setPositiveButton(R.string.try_again);
            cartFailureDialog.setDismissible(true);
            cartFailureDialog.setDialogTag("CART_FAILURE_DIALOG_TAG");
        }
        cartFailureDialog.setPositiveListener((dialog, view) -> {
            dialog.dismiss();
            dialogHelper.showProgress();
            presenter.loadPaymentConfiguration();
        });
    }

    /**
     * Has only an OK button; onCheckoutError calls this again before showing, so the field points
     * at the instance the fragment manager holds.
     */
    private void setupCheckoutFailureDialog() {
        checkoutFailureDialog = (ActionDialog) getSupportFragmentManager()
                .findFragmentByTag("CHECKOUT_FAILURE_DIALOG_TAG");
        if (checkoutFailureDialog == null) {
            checkoutFailureDialog = new ActionDialog();
            checkoutFailureDialog.setPositiveButton(android.R.string.ok);
            checkoutFailureDialog.setTitle(R.string.error_checkout_failed_title);
            checkoutFailureDialog.setMessage(R.string.error_checkout_failed_message);
            checkoutFailureDialog.setDialogTag("CHECKOUT_FAILURE_DIALOG_TAG");
        }
    }

    private boolean applyLastUsedPaymentMethod() {
        // Looks up the stored last used contract payment method among the methods currently on
        // file.
        PaymentMethod paymentMethod =
                CheckoutUtils.findPaymentMethod(checkoutState.getPaymentConfiguration(),
                        checkoutState.getPaymentMethods(),
                        preferences.getString(getString(R.string.last_used_contract_payment_method), null));

        // Applies only when money is due, the snapshot says it still needs a method, and the
        // stored method was found; for example a total of 25.00 with nothing applied and a
        // matching stored card gets a fresh snapshot paying 25.00 with that card.
        boolean cardUsed = getRemainingDue().compareTo(BigDecimal.ZERO) > 0 && checkoutState.getCartSnapshot().needsPaymentMethod() && paymentMethod != null;
        if (cardUsed) {
            checkoutState.setCartSnapshot(new CartSnapshot(getTotal()));
            checkoutState.getCartSnapshot().applyPayment(paymentMethod, getTotal());
        }
        // A true result makes onCartLoaded submit the cart again.
        return cardUsed;
    }

    private boolean applyContractPaymentMethod() {
        String lastUsedPaymentMethod
                = preferences.getString(getString(R.string.last_used_contract_payment_method), null);
        PaymentMethod paymentMethod =
                CheckoutUtils.findPaymentMethod(checkoutState.getPaymentConfiguration(),
                        checkoutState.getPaymentMethods(),
                        lastUsedPaymentMethod);

        // Used only for contracts that have no contract payment method yet, when the cart needs
        // one and the stored method is still on file.
        boolean contractPaymentUsed = cartPackage != null &&
                paymentMethod != null &&
                cartPackage.getContractPaymentMethod() == null &&
                    CheckoutUtils.needsContractPaymentMethod(checkoutState.getCart());

        if (contractPaymentUsed) {
                cartPackage.setContractPaymentMethod(paymentMethod);
                // Writes the chosen method's identifier back under the same key that the lookup
                // above used.
                preferences.edit()
                        .putString(
                                getString(R.string.last_used_contract_payment_method),
                                cartPackage.getContractPaymentMethod().getUniqueIdentifier()).apply();
        }

        return contractPaymentUsed;
    }

    private void payWithAccountCredit() {
        // The credit is applied to the snapshot first, so checkoutCart submits it with the other
        // payments.
        CheckoutUtils.applyAccountCredit(
                checkoutState.getPaymentMethods(),
                checkoutState.getCartSnapshot());
        checkoutCart();
    }

    private void payWithGiftCard() {
        // The gift cards are applied to the snapshot first, so checkoutCart submits them with the
        // other payments.
        CheckoutUtils.applyGiftCards(
                checkoutState.getPaymentMethods(),
                checkoutState.getCartSnapshot());
        checkoutCart();
    }

    @Override
    public void onCartLoaded(Cart cart) {
        //set up the new cart
        checkoutState.setCart(cart);

        //cart was just loaded, reset assumptions
        checkoutState.setCartSnapshot(new CartSnapshot(cart));
        // Every new cart resets the snapshot, and cartPackage is read again from the cart instead
        // of kept from the launch.
        cartPackage = CheckoutUtils.getCartPackage(checkoutState.getCart());

        // Both auto-apply steps run before branching, so a contract card is stored on cartPackage
        // even when the submit branch below wins.
        boolean cardApplied = applyLastUsedPaymentMethod();
        boolean contractCardApplied = applyContractPaymentMethod();
        // The cart is submitted again when a card was auto-applied or its payments are not valid;
        // otherwise a stored contract card leads to the contract purchase, and only if neither
        // happened are the rows redrawn.
        boolean reloadRequired = cardApplied || !CheckoutUtils.hasValidPayments(checkoutState.getCart());

        if (reloadRequired) {
            checkoutState.getCartSnapshot().clear();
            checkoutCart();
        } else if (contractCardApplied) {
            checkoutContract();
        } else {
            refreshCheckoutViews();
        }
    }

    @Override
    public void onCartLoadError(Exception e) {
        checkoutInProgress = false;
        dialogHelper.hideProgress();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onCartError(Exception e) {
        dialogHelper.hideProgress();
        // A zero resource ID means CheckoutUtils has no specific message, so a generic toast is
        // shown instead of a snackbar.
        @StringRes int errorRes = CheckoutUtils.getErrorMessage(e);
        if (errorRes != 0) {
            Snackbar messageBar = Snackbar.make(rootView, errorRes, Snackbar.LENGTH_SHORT);
            // The shared callback disables the checkout button while the snackbar is on screen.
            messageBar.addCallback(snackbarCallback);
            messageBar.show();
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckoutSuccess() {
        // Records the client ID and whether account credit was used before leaving the screen.
        Map<String, String> userPropertyMap = new HashMap<>();
        userPropertyMap.put("clientID", String.valueOf(User.getCurrent().getId()));
        userPropertyMap.put("UseAccountBalance", String.valueOf(CheckoutUtils.getAppliedAccountCredit(checkoutState.getCartSnapshot().getAppliedPayments()) != null));
        Analytics.getInstance().trackEventWithProperties("CheckoutShoppingCartWithClient", userPropertyMap);
        dialogHelper.hideProgress();
        // Bookable items run the action stored by onCheckoutClicked; everything else returns to
        // the main screen with result code 555.
        if (pendingAction != null) {
            pendingAction.run();
        } else {
            returnToMain("FRAGMENT_TAG_RESULT", 555);
        }
    }

    @Override
    public void onCheckoutError(Exception e) {
        // Clears the pending flag so a later resume reloads or redraws instead of waiting for a
        // result.
        checkoutInProgress = false;
        dialogHelper.hideProgress();
        setupCheckoutFailureDialog();
        checkoutFailureDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * Reloads the cart through the presenter; the new cart arrives in onCartLoaded, which resets
     * the snapshot.
     */
    @Override
    public void reloadCheckout() {
        showLoading();
        presenter.reloadCart();
    }

    @Override
    public void onCartChanged() {
        reloadCheckout();
    }

    public void reload(Boolean reset) {
        reloadCheckout();
    }

    @Override
    public void onGiftCardError(Exception e) {
        dialogHelper.hideProgress();
        // A ServerError with status 404 shows the invalid number message; a ServerError with no
        // response or any other status only hides progress, and every other exception shows the
        // generic toast.
        if (e instanceof ServerError) {
            ServerError error = (ServerError) e;
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                String validationMessage = getString(R.string.error_invalid_gift_card_number);
                Snackbar invalidCardMessage = Snackbar.make(rootView, validationMessage, Snackbar.LENGTH_SHORT);
                invalidCardMessage.addCallback(snackbarCallback);
                invalidCardMessage.show();
            }
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGiftCardRedeemed(PaymentMethod paymentMethod, String cardNumber) {
        // Non-consumer cards and cards with a balance of zero or less are turned away with a
        // message and not stored.
        if (CheckoutUtils.isNonConsumerGiftCard(paymentMethod)) {
            dialogHelper.hideProgress();
            String validationMessage = getString(R.string.error_not_consumer_mode_gift_card_message);
            Snackbar invalidCardMessage = Snackbar.make(rootView, validationMessage, Snackbar.LENGTH_SHORT);
            invalidCardMessage.addCallback(snackbarCallback);
            invalidCardMessage.show();
        } else if (paymentMethod.getBalance().compareTo(BigDecimal.ZERO) <= 0) {
            dialogHelper.hideProgress();
            String validationMessage = getString(R.string.gift_card_no_money_left_error_message);
            Snackbar noMoneyLeftMessage = Snackbar.make(rootView, validationMessage, Snackbar.LENGTH_SHORT);
            noMoneyLeftMessage.addCallback(snackbarCallback);
            noMoneyLeftMessage.show();
        } else {
            GiftCard insertGiftCard = new GiftCard();
            // The name is the formatted balance, a space and the gift_card string, e.g. a balance
            // of 25 becomes the currency-formatted 25 followed by that label.
            insertGiftCard.setName(currencyFormat.format(paymentMethod.getBalance()) + " " + getString(R.string.gift_card));
            insertGiftCard.setNumber(cardNumber);
            insertGiftCard.setAmount(MoneyConverter.toAmount(paymentMethod.getBalance()));
            insertGiftCard.setBalance(MoneyConverter.toAmount(paymentMethod.getBalance()));
            insertGiftCard.setSiteID(appConfig.getSiteId());
            insertGiftCard.setBusinessName(getBusinessSettings().getBusiness().getName());
            insertGiftCard.setUserId(User.getCurrent().getId());
            // The card is saved before being added to the checkout state, so it is stored even
            // when the add below returns false.
            GiftCardService.getInstance().save(insertGiftCard);

            // A true result applies the gift cards and submits the cart; a false one ends with
            // only the progress hidden.
            if (checkoutState.addPaymentMethod(paymentMethod)) {
                payWithGiftCard();
            } else {
                dialogHelper.hideProgress();
            }
        }
    }

    @Override
    public void onPaymentConfigLoaded(PaymentConfiguration paymentConfiguration) {
        // Stores the configuration and its payment methods before any cart call, since the later
        // steps read them from checkoutState.
        checkoutState.setPaymentConfiguration(paymentConfiguration);
        checkoutState.setPaymentMethods((ArrayList<PaymentMethod>) paymentConfiguration.getPaymentMethods());

        // A new cart is built only when none is held and the screen is not for a contract; a
        // contract launch or an existing cart goes to reloadCart.
        if (checkoutState.getCart() == null && cartPackage == null) {
            presenter.createCart(catalogItem, productId, catalogPackage, this);
        } else {
            presenter.reloadCart();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the payment selection screen; its returned state replaces
        // checkoutState as a whole before the payments are sent.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            checkoutState = new CheckoutState(data.getExtras().getBundle(POSSelectPaymentsActivity.EXTRA_CHECKOUT_STATE));
            applySelectedPayments();
        } else if (requestCode == 444 && resultCode == RESULT_OK) {
            String cardJson = data.getStringExtra("ADD_CARD_EXTRA");
            PaymentMethod paymentMethod = JsonHelper.fromJson(cardJson, PaymentMethod.class);
            if (paymentMethod != null) {
                checkoutState.addPaymentMethod(paymentMethod);
                checkoutState.getCartSnapshot().selectPaymentMethod(paymentMethod);
                // A new card also becomes the contract's payment method when the cart needs one.
                if (cartPackage != null && CheckoutUtils.needsContractPaymentMethod(checkoutState.getCart())) {
                    cartPackage.setContractPaymentMethod(paymentMethod);
                }
                // Marks a checkout as pending so that the resume after this result waits for the
                // card added dialog instead of reloading the cart.
                checkoutInProgress = true;
                cardAddedDialog.show(getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG");
            }
        }
    }

    private void returnToMain(String extra, int result) {
        Intent intent = new Intent(this, MainNavigationActivity.class);
        if (extra != null) {
            intent.putExtra(extra, result);
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainNavigationActivity in the task and
        // drops the activities above it, instead of starting a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result code is also set on this activity before it finishes.
        setResult(555);
        startActivity(intent);
        finish();
    }

    @Override
    public void onVolleyError(VolleyError volleyError) {
        // Volley errors from the site listener take the same path as a cart failure.
        onCartFailure(volleyError);
    }

    @Override
    public void onCartFailure(Exception e) {
        // Clears the pending flag and offers the retry dialog, as onCartLoadError does.
        checkoutInProgress = false;
        dialogHelper.hideProgress();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the factory methods, so restoreState handles saved state and
        // launch extras alike.
        outState.putString("ShoppingCart.ARG_SERVICE", JsonHelper.toJson(catalogItem));
        if (productId != null) {
            outState.putLong("ShoppingCart.ARG_PRODUCT_ID", productId);
        }
        outState.putString("ShoppingCart.ARG_PACKAGE", JsonHelper.toJson(catalogPackage));
        outState.putString("ShoppingCart.ARG_CONTRACT", JsonHelper.toJson(cartPackage));
        outState.putParcelable("ShoppingCart.ARG_CLASS", classType);
        outState.putParcelable("ShoppingCart.ARG_APPOINTMENT", appointment);
        outState.putParcelable("ShoppingCart.ARG_ENROLLMENT", enrollment);
        outState.putBundle(CheckoutState.BUNDLE_KEY, checkoutState.toBundle());
        outState.putBoolean(CHECKOUT_IN_PROGRESS_KEY, checkoutInProgress);
        // Cleared so that onDestroy during recreation leaves the presenter alive for the next
        // instance; onCreate sets it true again.
        ownsPresenter = false;
    }

    private void bindAppliedRow(View wrapper,
                                TextView display,
                                TextView amount,
                                @StringRes int titleRes,
                                @NonNull BigDecimal balance,
                                boolean isApplied) {

        // The row shows when a positive balance exists or the payment is applied, so applied
        // credit is still shown even if its amount is zero.
        boolean hasBalance = balance.compareTo(BigDecimal.ZERO) > 0;
        String balanceAmount = currencyFormat.format(balance);

        wrapper.setVisibility(hasBalance || isApplied ? View.VISIBLE : View.GONE);
        String primary = getString(titleRes);
        String subtext = getString(R.string.applied);
        // Applied rows show the "applied" subtext; unapplied rows show the available balance, e.g.
        // a balance of 40.00 is inserted into the balance string.
        display.setText(DialogFactory.formatLabel(
                this, primary, isApplied ? subtext : getString(R.string.balance, balanceAmount), getResources().getDimensionPixelSize(R.dimen.subtext_font_size),
                false, R.color.serviceLabelNormal));

        // Applied rows get a grey remove icon and unapplied rows a green add icon, matching the
        // tap that removes or applies the payment.
        @DrawableRes int drawableRes = isApplied ? R.drawable.ic_mb_remove_24dp_grey : R.drawable.ic_mb_add_24dp_green;
        @ColorRes int color = isApplied ? R.color.serviceLabelNormal : R.color.successAction;
        Drawable drawable = drawableTinter.getTintedDrawable(this, drawableRes, color);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(display, drawable, null, null, null);
        // The amount text is always set but shown only for applied payments.
        amount.setVisibility(isApplied ? View.VISIBLE : View.GONE);
        amount.setText(getString(R.string.applied_amount_format, balanceAmount));
    }

    private void showErrorDialog(@PluralsRes int pluralsRes) {
        // The message is built each call, but it is placed on the dialog only when no dialog with
        // the tag exists yet.
        String message = CheckoutUtils.getPaymentErrorMessage(this, checkoutState.getCartSnapshot(), pluralsRes);
        errorDialog = (ActionDialog) getSupportFragmentManager()
                .findFragmentByTag("ERROR_DIALOG_TAG");
        if (errorDialog == null) {
            errorDialog = new ActionDialog();
            errorDialog.setMessageText(message);
            errorDialog.setPositiveButton(android.R.string.ok);
            errorDialog.setDialogTag("ERROR_DIALOG_TAG");
        }
        errorDialog.showDialog(getSupportFragmentManager());
    }

    private BigDecimal getDiscountTotal() {
        // Sums the item-level discounts whose discount item ID matches the promo; e.g. two items
        // discounted 5.00 and 2.50 give 7.50, and no promo gives zero.
        CartDiscountItem discountItem = CheckoutUtils.getPromoCodeItem(checkoutState.getCart());
        BigDecimal total = BigDecimal.ZERO;
        if (discountItem != null) {
            for (CartItem cartItem : checkoutState.getCart().getItems()) {
                for (CartItemDiscount itemDiscount : cartItem.getPricing().getDiscounts()) {
                    if (itemDiscount.getCartDiscountItemId().equals(discountItem.getId())) {
                        total = total.add(itemDiscount.getAmount());
                    }
                }
            }
        }

        return total;
    }

    private boolean hasBalanceDue() {
        return getRemainingDue().compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean hasAutopay() {
        // Only contracts can have autopay, and only a price above zero counts.
        return cartPackage != null &&
                cartPackage.getPricing().getAutopayPrice().compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean hasBookableItem() {
        // True when the launch carried a class, appointment or enrollment; this decides the header
        // and the action run after checkout.
        return classType != null || appointment != null || enrollment != null;
    }

    private BigDecimal getTotal() {
        // Like getSubtotal, this needs a loaded cart, since the totals are read straight from it.
        return checkoutState.getCart().getTotals().getTotal();
    }

    private BigDecimal getSubtotal() {
        return checkoutState.getCart().getTotals().getSub();
    }

    /**
     * Shared by every snackbar here: the checkout button is disabled while a message is shown and
     * enabled again when it is dismissed.
     */
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar transientBottomBar, int event) {
            super.onDismissed(transientBottomBar, event);
            checkoutButton.setEnabled(true);
        }

        @Override
        public void onShown(Snackbar transientBottomBar) {
            super.onShown(transientBottomBar);
            checkoutButton.setEnabled(false);
        }
    };
}
