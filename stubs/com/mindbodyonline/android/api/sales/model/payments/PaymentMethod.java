// Stand-in for the maker's sales API model (not served by any registry): a stored card, a gift
// card or account credit.
package com.mindbodyonline.android.api.sales.model.payments;

import java.math.BigDecimal;

public class PaymentMethod {
    private long id;
    private String type;
    private String cardType;
    private String cardLastFour;
    private int expirationMonth;
    private String expirationYear;
    private BigDecimal balance = BigDecimal.ZERO;
    private boolean consumerMode = true;

    public PaymentMethod(long id, String type, String cardType, String cardLastFour, int expirationMonth, String expirationYear) {
        this.id = id;
        this.type = type;
        this.cardType = cardType;
        this.cardLastFour = cardLastFour;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }

    public long getId() { return id; }
    public String getType() { return type; }
    public boolean isCreditCard() { return "CreditCard".equals(type); }
    public String getCardType() { return cardType; }
    public String getCardLastFour() { return cardLastFour; }
    public int getExpirationMonth() { return expirationMonth; }
    public String getExpirationYear() { return expirationYear; }
    public BigDecimal getBalance() { return balance; }
    public void setBalance(BigDecimal balance) { this.balance = balance; }
    public boolean isConsumerMode() { return consumerMode; }

    /** Type and id together, since ids are only unique within one type. */
    public String getUniqueIdentifier() { return type + ":" + id; }
}
