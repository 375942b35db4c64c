package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateToLongAdapter {
    static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final TimeZone tz = TimeZone.getTimeZone("UTC");
    /**
     * Formats epoch milliseconds in UTC with a literal trailing Z.
     */
    public static String toDateFormat(long time, Context context) {
        boolean is_24hours = DateFormat.is24HourFormat(context); // Is phone in 24 hours format ?
        String format = DATE_FORMAT;

        if(!is_24hours){
            // With hh, the hour runs from 1 to 12, so the AM/PM marker follows: 13:05 UTC prints as
            // 01:05 PM.
            format = "yyyy-MM-dd'T'hh:mm:ss.SSS a'Z'";
        }

        SimpleDateFormat df = new SimpleDateFormat(format, Locale.FRANCE);
        // UTC is set so the printed time matches the literal Z suffix.
        df.setTimeZone(tz);
        return df.format(new Date(time));
    }
}
