package com.weldaza.fma.views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.weldaza.fma.util.SiteSettings;

/**
 * Reports a submitted cart back to the screen: reload once the server took it, the error
 * otherwise.
 */
public class CartCheckoutCallback implements Response.Listener<Cart>, Response.ErrorListener {
    private final SiteSettings.SiteListener listener;

    public CartCheckoutCallback(SiteSettings.SiteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Cart cart) {
        listener.reload(true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        listener.onVolleyError(error);
    }
}
