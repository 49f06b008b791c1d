// Stand-in for the maker's sales API model (not served by any registry): the part of a discount
// taken off one cart item.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.math.BigDecimal;

public class CartItemDiscount {
    private Long cartDiscountItemId;
    private BigDecimal amount;

    public CartItemDiscount(Long cartDiscountItemId, BigDecimal amount) {
        this.cartDiscountItemId = cartDiscountItemId;
        this.amount = amount;
    }

    public Long getCartDiscountItemId() { return cartDiscountItemId; }
    public BigDecimal getAmount() { return amount; }
}
