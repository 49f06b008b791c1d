/*
 * Sends checkout requests to the sales server and hands each asynchronous answer to whichever
 * listener is registered when it arrives; every callback checks for null, so an answer with no
 * listener is dropped. Country lists alone are kept, in pendingCountries, until a view attaches.
 * createCart registers its own cart load listener, while the other requests depend on setters
 * called beforehand. clearListeners drops the listeners but keeps the view; destroy drops
 * everything.
 */
package com.weldaza.fma.domain.view;

import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartPayment;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.weldaza.fma.Application;

import java.util.List;

import sdk.common.api.sales.SalesServer;
import sdk.common.data.app.services.regions.RegionService;

/**
 * Runs the checkout's requests and reports each answer to the listener that owns it. It outlives
 * a screen's recreation: answers go to whichever screen registered last, and countries that
 * arrive while no view is attached wait for the next attachView.
 */
public class CheckoutPresenter {

    public interface CheckoutView {
        void onError(Exception e);

        /**
         * selectedIndex is computed by RegionService.getDefaultCountryIndex from the same list.
         */
        void onCountriesLoaded(List<WorldRegionCountry> countries, int selectedIndex);
    }

    public interface CartLoadListener {
        void onCartLoaded(Cart cart);

        void onCartLoadError(Exception e);
    }

    public interface ErrorListener {
        void onCartError(Exception e);

        void onCartFailure(Exception e);

        void onCheckoutError(Exception e);
    }

    public interface PaymentListener {
        void onPaymentConfigLoaded(PaymentConfiguration paymentConfiguration);

        void onCheckoutSuccess();

        void reloadCheckout();

        void onCartChanged();
    }

    public interface GiftCardListener {
        void onGiftCardRedeemed(PaymentMethod paymentMethod, String cardNumber);

        void onGiftCardError(Exception e);
    }

    private CheckoutView view;
    /**
     * A loaded country list not yet delivered; null once delivered or when none is waiting.
     */
    private List<WorldRegionCountry> pendingCountries;
    private CartLoadListener cartLoadListener;
    private ErrorListener errorListener;
    private PaymentListener paymentListener;
    private GiftCardListener giftCardListener;

    public void attachView(CheckoutView view) {
        this.view = view;
        if (pendingCountries != null) {
            List<WorldRegionCountry> countries = pendingCountries;
            // Cleared before the callback, so each list reaches a view once even if the view
            // attaches again from inside onCountriesLoaded.
            pendingCountries = null;
            view.onCountriesLoaded(countries, RegionService.getDefaultCountryIndex(countries));
        }
    }

    public void detachView() {
        view = null;
    }

    public void loadCountries() {
        RegionService.getInstance().loadCountries(countries -> {
            // A newer result replaces an undelivered older one; delivery then goes through
            // attachView with the current view, or waits for the next attach.
            pendingCountries = countries;
            if (view != null) {
                attachView(view);
            }
        }, error -> {
            // Errors are not kept: one arriving with no view attached is lost.
            if (view != null) {
                view.onError(error);
            }
        });
    }

    public void setCartLoadListener(CartLoadListener cartLoadListener) {
        this.cartLoadListener = cartLoadListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setPaymentListener(PaymentListener paymentListener) {
        this.paymentListener = paymentListener;
    }

    public void setGiftCardListener(GiftCardListener giftCardListener) {
        this.giftCardListener = giftCardListener;
    }

    /**
     * The view and any pending countries survive this, unlike destroy.
     */
    public void clearListeners() {
        cartLoadListener = null;
        errorListener = null;
        paymentListener = null;
        giftCardListener = null;
    }

    public void destroy() {
        clearListeners();
        view = null;
        pendingCountries = null;
    }

    public void loadPaymentConfiguration() {
        // A failure here goes to the cart load listener, not the payment listener.
        server().getPaymentConfiguration(Application.getInstance().getStudioSettings().getStudioID(), configuration -> {
            if (paymentListener != null) {
                paymentListener.onPaymentConfigLoaded(configuration);
            }
        }, this::onCartLoadError);
    }

    /** The listener becomes the cart load listener, so a recreated screen that registers again gets the answer. */
    public void createCart(CatalogItem catalogItem, Long productId, CatalogPackage catalogPackage, CartLoadListener listener) {
        // Set before the request, so the answer goes to this listener or to one registered later
        // in its place.
        cartLoadListener = listener;
        server().createCart(catalogItem, productId, catalogPackage, this::onCartLoaded, this::onCartLoadError);
    }

    public void reloadCart() {
        server().getCart(this::onCartLoaded, this::onCartLoadError);
    }

    public void applyPromoCode(String promoCode) {
        // Success tells the payment listener only that the cart changed, without the cart; failure
        // goes to onCartError.
        server().applyPromoCode(promoCode, this::onCartChanged, this::onCartError);
    }

    public void removePromoCode(CartDiscountItem discountItem) {
        server().removePromoCode(discountItem.getId(), this::onCartChanged, this::onCartError);
    }

    public void redeemGiftCard(String cardNumber) {
        // cardNumber is captured so the listener learns which card the redeemed method came from.
        server().redeemGiftCard(cardNumber, paymentMethod -> {
            if (giftCardListener != null) {
                giftCardListener.onGiftCardRedeemed(paymentMethod, cardNumber);
            }
        }, error -> {
            if (giftCardListener != null) {
                giftCardListener.onGiftCardError(error);
            }
        });
    }

    public void updatePayments(Cart cart, List<CartPayment> payments) {
        // Same site id parsing as AppConfig.getSiteId; non-numeric text throws here, before any
        // request is sent.
        int siteId = Integer.parseInt(Application.getInstance().getSessionManager().getGym().getSiteid());
        // Failure is reported through onCartFailure, whereas promo code failures use onCartError.
        server().updatePayments(siteId, cart, payments, this::onCartChanged, this::onCartFailure);
    }

    /** Sets the contract's card on the server's cart, then has the screen reload it. */
    public void purchaseContract(CartPackage cartPackage) {
        // The returned cart is not passed on; the screen is asked to reload the checkout.
        server().purchaseContract(cartPackage, cart -> {
            if (paymentListener != null) {
                paymentListener.reloadCheckout();
            }
        }, this::onCartFailure);
    }

    public void checkout() {
        // The sale object is ignored; only the success signal reaches the payment listener.
        server().checkout(sale -> {
            if (paymentListener != null) {
                paymentListener.onCheckoutSuccess();
            }
        }, error -> {
            if (errorListener != null) {
                errorListener.onCheckoutError(error);
            }
        });
    }

    /**
     * Fetched on each call rather than held in a field.
     */
    private SalesServer server() {
        return SalesServer.get();
    }

    private void onCartLoaded(Cart cart) {
        if (cartLoadListener != null) {
            cartLoadListener.onCartLoaded(cart);
        }
    }

    private void onCartLoadError(Exception e) {
        if (cartLoadListener != null) {
            cartLoadListener.onCartLoadError(e);
        }
    }

    /**
     * The cart argument is dropped; listeners learn only that a change happened.
     */
    private void onCartChanged(Cart cart) {
        if (paymentListener != null) {
            paymentListener.onCartChanged();
        }
    }

    private void onCartError(Exception e) {
        if (errorListener != null) {
            errorListener.onCartError(e);
        }
    }

    private void onCartFailure(Exception e) {
        if (errorListener != null) {
            errorListener.onCartFailure(e);
        }
    }
}
