/*
 * Shared instance that reads the studio's locale and site id from the sign-in anew on each call,
 * caching neither.
 */
package com.weldaza.fma.data;

import android.content.Context;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.LocationMBOSettings;

/**
 * The signed-in studio's site and location settings.
 */
public class AppConfig {
    private static AppConfig instance;

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public LocationMBOSettings getLocationSettings() {
        return new LocationMBOSettings(Application.getInstance().getStudioSettings().getLocale());
    }

    public int getSiteId() {
        // The id comes as a string; parseInt turns "123" into 123 and throws on non-numeric text.
        return Integer.parseInt(Application.getInstance().getSessionManager().getGym().getSiteid());
    }
}
