/*
 * Stand-in for the maker's com.evrovio.utils library, which can't be had here: only the members
 * that torus2 calls, written from their callers.
 */
package com.evrovio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates to and from text.
 */
public class DateUtil {

    public enum DateTimeFormat {
        /** The HTTP date form, as in Last-Modified and If-Modified-Since. */
        RFC_GMT("EEE, dd MMM yyyy HH:mm:ss 'GMT'");

        private final String pattern;

        DateTimeFormat(String pattern) {
            this.pattern = pattern;
        }

        private SimpleDateFormat newFormat() {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    }

    /**
     * @throws ParseException when there is no date to write
     */
    public static String serialize(Date date, DateTimeFormat format) throws ParseException {
        if (date == null) {
            throw new ParseException("No date to serialize", 0);
        }
        return format.newFormat().format(date);
    }

    public static Date parse(String text, DateTimeFormat format) throws ParseException {
        return format.newFormat().parse(text);
    }
}
