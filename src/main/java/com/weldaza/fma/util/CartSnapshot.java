package com.weldaza.fma.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The payments the client means to make on a cart: those the cart held when it was loaded, and
 * those applied or selected since. A payment without an amount is a selected card, which pays
 * what the others leave of the total.
 */
public class CartSnapshot {
    private final BigDecimal total;
    private final ArrayList<CartPayment> cartPayments = new ArrayList<>();
    private final ArrayList<CartPayment> payments = new ArrayList<>();

    public CartSnapshot(Cart cart) {
        this(cart.getTotals().getTotal());
        cartPayments.addAll(Arrays.asList(cart.getPayments()));
    }

    public CartSnapshot(BigDecimal total) {
        this.total = total;
    }

    /** Forgets the payments that came with the cart; those applied or selected since stay. */
    public void clear() {
        cartPayments.clear();
    }

    public void applyPayment(PaymentMethod paymentMethod, BigDecimal amount) {
        remove(paymentMethod, false);
        payments.add(new CartPayment(paymentMethod, amount));
    }

    /** A selected card replaces any other card. */
    public void selectPaymentMethod(PaymentMethod paymentMethod) {
        remove(paymentMethod, paymentMethod.isCreditCard());
        payments.add(new CartPayment(paymentMethod, null));
    }

    /** One payment a method, the later winning, with the selected card's share worked out. */
    public List<CartPayment> getPayments() {
        BigDecimal rest = getRemaining().max(BigDecimal.ZERO);
        List<CartPayment> result = new ArrayList<>();
        for (CartPayment payment : merged()) {
            result.add(payment.getAmount() != null ? payment : new CartPayment(payment.getPaymentMethod(), rest));
        }
        return result;
    }

    /** What is left of the total after the payments with a set amount. */
    public BigDecimal getRemaining() {
        BigDecimal left = total;
        for (CartPayment payment : merged()) {
            if (payment.getAmount() != null) {
                left = left.subtract(payment.getAmount());
            }
        }
        return left;
    }

    /** The chosen cards; balances such as account credit and gift cards are not among them. */
    public List<PaymentMethod> getSelectedPaymentMethods() {
        List<PaymentMethod> methods = new ArrayList<>();
        for (CartPayment payment : getPayments()) {
            if (payment.getPaymentMethod().isCreditCard()) {
                methods.add(payment.getPaymentMethod());
            }
        }
        return methods;
    }

    /** The methods that pay something. */
    public List<PaymentMethod> getAppliedPayments() {
        List<PaymentMethod> methods = new ArrayList<>();
        for (CartPayment payment : getPayments()) {
            if (payment.getAmount().signum() > 0) {
                methods.add(payment.getPaymentMethod());
            }
        }
        return methods;
    }

    /** The amount paid with the method, or null when it pays nothing here. */
    public BigDecimal getAppliedAmount(PaymentMethod paymentMethod) {
        for (CartPayment payment : getPayments()) {
            if (paymentMethod != null
                    && payment.getPaymentMethod().getUniqueIdentifier().equals(paymentMethod.getUniqueIdentifier())) {
                return payment.getAmount();
            }
        }
        return null;
    }

    /** True while something is left to pay and no card is chosen to pay it. */
    public boolean needsPaymentMethod() {
        for (PaymentMethod method : getSelectedPaymentMethods()) {
            if (method.isCreditCard()) {
                return false;
            }
        }
        return getRemaining().signum() > 0;
    }

    private Collection<CartPayment> merged() {
        Map<String, CartPayment> byMethod = new LinkedHashMap<>();
        for (List<CartPayment> list : Arrays.asList(cartPayments, payments)) {
            for (CartPayment payment : list) {
                byMethod.put(payment.getPaymentMethod().getUniqueIdentifier(), payment);
            }
        }
        return byMethod.values();
    }

    private void remove(PaymentMethod paymentMethod, boolean allCards) {
        for (List<CartPayment> list : Arrays.asList(cartPayments, payments)) {
            list.removeIf(payment -> payment.getPaymentMethod().getUniqueIdentifier().equals(paymentMethod.getUniqueIdentifier())
                    || allCards && payment.getPaymentMethod().isCreditCard());
        }
    }
}
