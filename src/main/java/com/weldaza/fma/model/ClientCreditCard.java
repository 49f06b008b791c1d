/*
 * Plain holder for a card's expiry, last four digits and billing details, all kept as strings.
 */
package com.weldaza.fma.model;

/**
 * A card on a client's record. Month is zero-padded ("03"), year is four digits.
 */
public class ClientCreditCard {
    /**
     * Kept as a string so the zero padding survives, e.g. "03" rather than 3.
     */
    private String expMonth;
    private String expYear;
    private String lastFour;
    private String cardHolder;
    private String address;
    private String city;
    private String state;
    private String postalCode;

    public String getExpMonth() { return expMonth; }
    /**
     * No checks are made: whatever text is given, such as "3", is stored as is.
     */
    public void setExpMonth(String expMonth) { this.expMonth = expMonth; }
    public String getExpYear() { return expYear; }
    public void setExpYear(String expYear) { this.expYear = expYear; }
    /**
     * These and the expiry are what ClientCreditCardRequest sends to addClientCard.
     */
    public String getLastFour() { return lastFour; }
    public void setLastFour(String lastFour) { this.lastFour = lastFour; }
    public void setCardHolder(String cardHolder) { this.cardHolder = cardHolder; }
    public void setAddress(String address) { this.address = address; }
    public void setCity(String city) { this.city = city; }
    public void setState(String state) { this.state = state; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
}
