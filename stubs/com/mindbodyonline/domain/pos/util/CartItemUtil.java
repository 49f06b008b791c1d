// Stand-in for the maker's domain library (not served by any registry): cart item rules.
package com.mindbodyonline.domain.pos.util;

import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

public final class CartItemUtil {
    private CartItemUtil() {
    }

    /** True when the cart holds an item that is not part of the package, such as a joining fee. */
    public static boolean hasOneTimeItems(Cart cart, CartPackage cartPackage) {
        for (CartItem cartItem : cart.getItems()) {
            boolean inPackage = false;
            for (CatalogItem item : cartPackage.getCatalogPackage().getItems()) {
                inPackage |= item.getId() == cartItem.getItem().getId();
            }
            if (!inPackage) {
                return true;
            }
        }
        return false;
    }
}
