package com.jalletec.chatlibrary.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    // All the following values are in milliseconds
    public static long SECOND = 1000;
    public static long MINUTE = SECOND * 60;
    public static long HOUR = MINUTE * 60;
    public static long DAY = HOUR * 24;

    /**
     * SimpleDateFormat is not thread-safe; these shared instances are best used from one thread.
     * Both use the default time zone and locale.
     */
    private static final DateFormat sHoursMinutesFormat = new SimpleDateFormat("HH:mm");
    private static final DateFormat sDateHoursMinutesFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    /**
     * True only if timestamp1 is more than the interval after timestamp2, e.g. 10000 and 4000 with
     * a 5000 interval gives 6000 > 5000, so true; a reversed order gives a negative diff and
     * false.
     */
    public static boolean timestapInterval (long timestamp1, long timestamp2, long intervalinMillis) {
        long diff = compareTwoTimeStamps(timestamp1, timestamp2);
        return (diff > intervalinMillis);
    }
    
    public static String getHourMinutesString(long timestamp) {
        Date date = new Date(timestamp);
        return sHoursMinutesFormat.format(date);
    }
    
    public static String getDateHourMinuteString(long timestamp) {
        Date date = new Date(timestamp);
        return sDateHoursMinutesFormat.format(date);
    }

    /**
     * Compare two timestamps retrieving the difference between timestamps (in milliseconds).
     * This method fits for COMPARING TIMESTAMPS IN DESCENDENT ORDER (as in timestamp2 older than timestamp1)
     */
    public static long compareTwoTimeStamps(long timestamp1, long timestamp2) {
        return timestamp1 - timestamp2;
    }
}
