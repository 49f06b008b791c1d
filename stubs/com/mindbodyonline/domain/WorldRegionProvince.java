// Stand-in for the maker's domain model (not served by any registry): a state or province.
package com.mindbodyonline.domain;

public class WorldRegionProvince {
    private String code;
    private String name;

    public String getCode() { return code; }
    public String getName() { return name; }
}
