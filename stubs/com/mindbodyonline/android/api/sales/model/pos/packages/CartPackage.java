// Stand-in for the maker's sales API model (not served by any registry): a package in a cart,
// with its autopay price and the card that pays a contract.
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import java.math.BigDecimal;

public class CartPackage {
    private CatalogPackage catalogPackage;
    private Pricing pricing;
    private PaymentMethod contractPaymentMethod;

    public CartPackage(CatalogPackage catalogPackage, BigDecimal autopayPrice) {
        this.catalogPackage = catalogPackage;
        this.pricing = new Pricing();
        this.pricing.autopayPrice = autopayPrice;
    }

    public CatalogPackage getCatalogPackage() { return catalogPackage; }
    public Pricing getPricing() { return pricing; }
    public PaymentMethod getContractPaymentMethod() { return contractPaymentMethod; }
    public void setContractPaymentMethod(PaymentMethod paymentMethod) { this.contractPaymentMethod = paymentMethod; }

    public static class Pricing {
        private BigDecimal autopayPrice;

        public BigDecimal getAutopayPrice() { return autopayPrice; }
    }
}
