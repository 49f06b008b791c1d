// Stand-in for the maker's utility library (not served by any registry): a payment method as JSON.
package com.mindbodyonline.android.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

public final class PaymentMethodConverter {
    private PaymentMethodConverter() {
    }

    public static String toJson(PaymentMethod paymentMethod) {
        return JsonHelper.toJson(paymentMethod);
    }
}
