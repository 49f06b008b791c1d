// Stand-in for the maker's domain model (not served by any registry): a gift card kept on the
// device; amounts are in cents.
package com.mindbodyonline.domain.dataModels;

public class GiftCard {
    private String name;
    private String number;
    private long amount;
    private long balance;
    private int siteID;
    private String businessName;
    private long userId;

    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public void setAmount(long amount) { this.amount = amount; }
    public void setBalance(long balance) { this.balance = balance; }
    public void setSiteID(int siteID) { this.siteID = siteID; }
    public void setBusinessName(String businessName) { this.businessName = businessName; }
    public void setUserId(long userId) { this.userId = userId; }
}
