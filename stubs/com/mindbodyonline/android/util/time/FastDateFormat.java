// Stand-in for the maker's util library (not served by any registry): a shareable date format
// that prints a Calendar with a fixed pattern.
package com.mindbodyonline.android.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FastDateFormat {

    private final SimpleDateFormat format;

    private FastDateFormat(String pattern) {
        format = new SimpleDateFormat(pattern, Locale.US);
    }

    public static FastDateFormat getInstance(String pattern) {
        return new FastDateFormat(pattern);
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe. Prints in the calendar's time zone.
     */
    public synchronized String format(Calendar calendar) {
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
