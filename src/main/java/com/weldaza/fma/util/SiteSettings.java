package com.weldaza.fma.util;

import com.android.volley.VolleyError;

/**
 * Settings of the signed-in site.
 */
public class SiteSettings {

    /** Told when a request for the site fails, or when its data should be loaded again. */
    public interface SiteListener {
        void onVolleyError(VolleyError volleyError);

        void reload(Boolean reset);
    }
}
