// Stand-in for the maker's sales API model (not served by any registry): a discount applied to
// a cart; a promo code's carries the code under the property "PromoCode".
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.util.HashMap;
import java.util.Map;

public class CartDiscountItem {
    private Long id;
    private CatalogDiscountItem catalogDiscountItem = new CatalogDiscountItem();

    public CartDiscountItem(Long id, String promoCode) {
        this.id = id;
        catalogDiscountItem.properties.put("PromoCode", promoCode);
    }

    public Long getId() { return id; }
    public CatalogDiscountItem getCatalogDiscountItem() { return catalogDiscountItem; }

    public static class CatalogDiscountItem {
        private Map<String, Object> properties = new HashMap<>();

        public Map<String, Object> getProperties() { return properties; }
    }
}
