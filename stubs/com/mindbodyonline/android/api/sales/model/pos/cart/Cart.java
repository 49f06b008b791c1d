// Stand-in for the maker's sales API model (not served by any registry): a client's cart with
// its items, promo discounts, applied payments and totals, as the sales server computes them.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

import java.math.BigDecimal;

/**
 * Plain cart holder whose arrays start empty and totals at zero; nothing here computes totals,
 * which are only what setTotals gives.
 */
public class Cart {
    private CartItem[] items = new CartItem[0];
    private CartDiscountItem[] discountItems = new CartDiscountItem[0];
    private CartPayment[] payments = new CartPayment[0];
    private CartPackage cartPackage;
    private Totals totals = new Totals();

    public CartItem[] getItems() { return items; }
    public void setItems(CartItem[] items) { this.items = items; }
    public CartDiscountItem[] getDiscountItems() { return discountItems; }
    public void setDiscountItems(CartDiscountItem[] discountItems) { this.discountItems = discountItems; }
    public CartPayment[] getPayments() { return payments; }
    public void setPayments(CartPayment[] payments) { this.payments = payments; }
    public CartPackage getCartPackage() { return cartPackage; }
    public void setCartPackage(CartPackage cartPackage) { this.cartPackage = cartPackage; }
    public Totals getTotals() { return totals; }
    public void setTotals(Totals totals) { this.totals = totals; }

    /**
     * Sums the amounts of payments whose method type is exactly "GiftCard"; with no payments the
     * result is zero.
     */
    public BigDecimal getTotalAppliedGiftCardBalance() {
        BigDecimal sum = BigDecimal.ZERO;
        for (CartPayment payment : payments) {
            if ("GiftCard".equals(payment.getPaymentMethod().getType())) {
                sum = sum.add(payment.getAmount());
            }
        }
        return sum;
    }

    public static class Totals {
        private BigDecimal sub = BigDecimal.ZERO;
        private BigDecimal tax = BigDecimal.ZERO;
        private BigDecimal discount = BigDecimal.ZERO;
        private BigDecimal total = BigDecimal.ZERO;

        public Totals() {
        }

        public Totals(BigDecimal sub, BigDecimal tax, BigDecimal discount, BigDecimal total) {
            this.sub = sub;
            this.tax = tax;
            this.discount = discount;
            this.total = total;
        }

        public BigDecimal getSub() { return sub; }
        public BigDecimal getTax() { return tax; }
        public BigDecimal getDiscount() { return discount; }
        public BigDecimal getTotal() { return total; }
    }
}
