package com.weldaza.fma.model;

import java.util.Locale;

/**
 * The studio's location settings: its locale as a language tag, such as en-US.
 */
public class LocationMBOSettings {
    private final String languageTag;

    public LocationMBOSettings(String languageTag) {
        this.languageTag = languageTag;
    }

    public static Locale getLocale(LocationMBOSettings settings) {
        return settings == null || settings.languageTag == null ? Locale.getDefault() : Locale.forLanguageTag(settings.languageTag);
    }
}
