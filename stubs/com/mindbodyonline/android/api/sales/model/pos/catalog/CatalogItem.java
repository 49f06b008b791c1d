// Stand-in for the maker's sales API model (not served by any registry): a product or service.
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import java.math.BigDecimal;

public class CatalogItem {
    private long id;
    private String name;
    private BigDecimal price;

    public long getId() { return id; }
    public String getName() { return name; }
    public BigDecimal getPrice() { return price; }
}
