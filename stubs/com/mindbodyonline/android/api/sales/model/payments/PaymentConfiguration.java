// Stand-in for the maker's sales API model (not served by any registry): what a studio accepts
// and the client's payment methods there.
package com.mindbodyonline.android.api.sales.model.payments;

import java.util.ArrayList;
import java.util.List;

public class PaymentConfiguration {
    private CreditCardRules creditCardRules;
    private List<PaymentMethod> paymentMethods = new ArrayList<>();

    public PaymentConfiguration(String[] creditCardTypesAccepted, List<PaymentMethod> paymentMethods) {
        this.creditCardRules = new CreditCardRules();
        this.creditCardRules.creditCardTypesAccepted = creditCardTypesAccepted;
        this.paymentMethods = paymentMethods;
    }

    public CreditCardRules getCreditCardRules() { return creditCardRules; }
    public List<PaymentMethod> getPaymentMethods() { return paymentMethods; }

    public static class CreditCardRules {
        private String[] creditCardTypesAccepted;

        public String[] getCreditCardTypesAccepted() { return creditCardTypesAccepted; }
    }
}
