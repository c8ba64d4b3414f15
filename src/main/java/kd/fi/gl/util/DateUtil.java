package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day boundaries of dates.
 */
public class DateUtil {

    private DateUtil() {
    }

    /** The last millisecond of the date's day, so that a "<=" comparison takes in the whole day. */
    public static Date makeDateOnDayEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
