// Stand-in for the maker's sales API model (not served by any registry): an amount paid with one
// payment method.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import java.math.BigDecimal;

public class CartPayment {
    private PaymentMethod paymentMethod;
    private BigDecimal amount;

    public CartPayment(PaymentMethod paymentMethod, BigDecimal amount) {
        this.paymentMethod = paymentMethod;
        this.amount = amount;
    }

    public PaymentMethod getPaymentMethod() { return paymentMethod; }
    public BigDecimal getAmount() { return amount; }
}
