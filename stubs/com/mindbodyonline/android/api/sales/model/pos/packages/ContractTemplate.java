// Stand-in for the maker's sales API model (not served by any registry): a contract's terms.
package com.mindbodyonline.android.api.sales.model.pos.packages;

public class ContractTemplate {
    private String name;

    public String getName() { return name; }
}
