// Stand-in for the maker's sales API model (not served by any registry): a billing address.
package com.mindbodyonline.android.api.sales.model.payments;

/**
 * Plain billing-address holder; setStreet wraps its one line in a one-element array, and street
 * starts empty, not null.
 */
public class Address {
    private String[] street = new String[0];
    private String city;
    private String postalCode;
    private String stateCode;
    private String countryCode;

    public String[] getStreet() { return street; }
    public void setStreet(String street) { this.street = new String[] {street}; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getStateCode() { return stateCode; }
    public void setStateCode(String stateCode) { this.stateCode = stateCode; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
}
