package com.brivovan.android.object;

/**
 * A country with its dialling prefix (digits only, e.g. "40") and its upper-case ISO code (e.g.
 * "RO").
 */
public class CountryCode {
    private String name;
    private String prefix;
    private String abbrev;

    public CountryCode(String name, String prefix, String abbrev) {
        this.name = name;
        this.prefix = prefix;
        this.abbrev = abbrev;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAbbrev() {
        return abbrev;
    }
}
