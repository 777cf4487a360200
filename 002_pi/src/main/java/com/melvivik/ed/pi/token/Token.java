/*
 * Base for token types: subclasses supply bareToken, and the static helpers convert Dates or epoch
 * milliseconds to and from strings in Constants.DATETIME_FORMAT, formatting in UTC.
 */
package com.melvivik.ed.pi.token;

import com.melvivik.ed.pi.token.util.Constants;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class Token {

    public abstract String bareToken();

    /**
     * Expired only when strictly before the current millisecond, so an expiry equal to now still
     * counts as valid.
     */
    public static boolean isExpired(String expireDate) {
        long now = System.currentTimeMillis();
        long expires = parseTime(expireDate);
        return expires < now;
    }

    public static Date parseDate(String input) {
        return parseDateTime(input).toDate();
    }

    public static long parseTime(String input) {
        return parseDateTime(input).getMillis();
    }

    /**
     * Text not matching the pattern makes Joda-Time throw IllegalArgumentException.
     */
    private static DateTime parseDateTime(String input) {
        DateTimeFormatter dttmFmt = DateTimeFormat.forPattern(Constants.DATETIME_FORMAT);
        return dttmFmt.parseDateTime(input);
    }

    public static String formatDate(Date dt) {
        return DateFormatUtils.formatUTC(dt, Constants.DATETIME_FORMAT);
    }

    public static String formatDate(long dttm) {
        return DateFormatUtils.formatUTC(dttm, Constants.DATETIME_FORMAT);
    }

}
