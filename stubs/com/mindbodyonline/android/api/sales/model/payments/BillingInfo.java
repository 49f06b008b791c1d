// Stand-in for the maker's sales API model (not served by any registry): the card holder and address.
package com.mindbodyonline.android.api.sales.model.payments;

public class BillingInfo {
    private String name;
    private Address address;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
}
