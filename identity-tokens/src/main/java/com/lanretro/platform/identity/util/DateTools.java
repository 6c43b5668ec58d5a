package com.lanretro.platform.identity.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateTools {
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateTools() {
    }

    /**
     * Formats a date the way dates are kept in token and record JSON: ISO-8601 in UTC with milliseconds.
     *
     * @param date the date to format
     * @return the JSON date text, e.g. 2016-01-31T23:59:59.000Z
     */
    public static String dateToJSONValue(Date date) {
        return format().format(date);
    }

    /**
     * Parses a date written by {@link #dateToJSONValue(Date)}.
     *
     * @param value the JSON date text
     * @return the date
     * @throws ParseException if the text is not such a date
     */
    public static Date JSONValueToDate(String value) throws ParseException {
        return format().parse(value);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(JSON_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
