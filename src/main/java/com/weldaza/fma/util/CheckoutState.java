/*
 * Keeps a checkout's cart, its payment snapshot, the payment configuration and known payment
 * methods, and converts them to and from a Bundle with each part stored as a JSON string under its
 * own key. fromBundle reads a saved activity state, falling back to an empty one, while toBundle
 * writes the same four keys the Bundle constructor reads.
 */
package com.weldaza.fma.util;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.util.JsonHelper;

import java.util.ArrayList;

/**
 * What a checkout knows: the cart, the payments meant for it, the payment configuration and the
 * client's payment methods. It travels as a Bundle of JSON strings.
 */
public class CheckoutState {
    /**
     * fromBundle looks for the nested state bundle under this key.
     */
    public static final String BUNDLE_KEY = "CheckoutState.BUNDLE";

    private Cart cart;
    private CartSnapshot cartSnapshot;
    private PaymentConfiguration paymentConfiguration;
    /**
     * Starts empty rather than null so addPaymentMethod can scan it at once.
     */
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();

    public CheckoutState() {
    }

    public CheckoutState(Bundle bundle) {
        // The keys read here must match those toBundle writes, or that part is not restored.
        cart = JsonHelper.fromJson(bundle.getString("cart"), Cart.class);
        cartSnapshot = JsonHelper.fromJson(bundle.getString("cartSnapshot"), CartSnapshot.class);
        paymentConfiguration = JsonHelper.fromJson(bundle.getString("paymentConfiguration"), PaymentConfiguration.class);
        // The TypeToken keeps the element type, which generics erasure would lose, so the list
        // holds PaymentMethod objects.
        ArrayList<PaymentMethod> methods = JsonHelper.fromJson(bundle.getString("paymentMethods"),
                new TypeToken<ArrayList<PaymentMethod>>() { }.getType());
        // Keeps the empty list when nothing was parsed, so the getter doesn't return null after a
        // restore.
        if (methods != null) {
            paymentMethods = methods;
        }
    }

    /** The state saved under BUNDLE_KEY in an activity's saved state, or a new one. */
    public static CheckoutState fromBundle(@Nullable Bundle savedInstanceState) {
        // Null on an activity's first creation; a missing nested bundle also gives a fresh state.
        Bundle bundle = savedInstanceState == null ? null : savedInstanceState.getBundle(BUNDLE_KEY);
        return bundle == null ? new CheckoutState() : new CheckoutState(bundle);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("cart", JsonHelper.toJson(cart));
        bundle.putString("cartSnapshot", JsonHelper.toJson(cartSnapshot));
        bundle.putString("paymentConfiguration", JsonHelper.toJson(paymentConfiguration));
        bundle.putString("paymentMethods", JsonHelper.toJson(paymentMethods));
        return bundle;
    }

    public Cart getCart() { return cart; }
    public void setCart(Cart cart) { this.cart = cart; }
    public CartSnapshot getCartSnapshot() { return cartSnapshot; }
    public void setCartSnapshot(CartSnapshot cartSnapshot) { this.cartSnapshot = cartSnapshot; }
    public PaymentConfiguration getPaymentConfiguration() { return paymentConfiguration; }
    public void setPaymentConfiguration(PaymentConfiguration paymentConfiguration) { this.paymentConfiguration = paymentConfiguration; }
    public ArrayList<PaymentMethod> getPaymentMethods() { return paymentMethods; }
    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) { this.paymentMethods = paymentMethods; }

    /** Adds a method unless one with the same identifier is already known. */
    public boolean addPaymentMethod(PaymentMethod paymentMethod) {
        // Matches by unique identifier, not object identity; adding the same card twice leaves the
        // list unchanged and returns false.
        for (PaymentMethod known : paymentMethods) {
            if (known.getUniqueIdentifier().equals(paymentMethod.getUniqueIdentifier())) {
                return false;
            }
        }
        return paymentMethods.add(paymentMethod);
    }
}
