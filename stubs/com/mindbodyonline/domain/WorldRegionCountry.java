// Stand-in for the maker's domain model (not served by any registry): a country.
package com.mindbodyonline.domain;

public class WorldRegionCountry {
    private String code;
    private String name;

    public String getCode() { return code; }

    @Override
    public String toString() { return name; }
}
