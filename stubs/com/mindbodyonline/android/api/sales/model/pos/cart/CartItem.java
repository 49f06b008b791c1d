// Stand-in for the maker's sales API model (not served by any registry): one line of a cart.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;

public class CartItem {
    private CatalogItem item;
    private Pricing pricing = new Pricing();

    public CartItem(CatalogItem item) {
        this.item = item;
    }

    public CatalogItem getItem() { return item; }
    public Pricing getPricing() { return pricing; }

    public static class Pricing {
        private CartItemDiscount[] discounts = new CartItemDiscount[0];

        public CartItemDiscount[] getDiscounts() { return discounts; }
        public void setDiscounts(CartItemDiscount[] discounts) { this.discounts = discounts; }
    }
}
