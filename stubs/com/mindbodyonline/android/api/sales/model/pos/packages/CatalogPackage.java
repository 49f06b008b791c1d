// Stand-in for the maker's sales API model (not served by any registry): a package of catalog
// items, a contract when it has a contract template.
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;

public class CatalogPackage {
    private long id;
    private String name;
    private CatalogItem[] items;
    private ContractTemplate contractTemplate;

    public long getId() { return id; }
    public String getName() { return name; }
    public CatalogItem[] getItems() { return items; }
    public ContractTemplate getContractTemplate() { return contractTemplate; }
}
