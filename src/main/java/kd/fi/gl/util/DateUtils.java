package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Date helpers of the general ledger reports.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** The date in the given pattern, for example yyyy-MM-dd; null for no date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A data-set expression whose value is the day of the date, for adding it as a constant
     * column: to_date('2024-03-31','yyyy-MM-dd'); null for no date.
     */
    public static String getYearMonthDayFuncStr(Date date) {
        if (date == null) {
            return "null";
        }
        return "to_date('" + formatString(date, "yyyy-MM-dd") + "','yyyy-MM-dd')";
    }

    /** The number of days from the same day the given number of years earlier up to the date. */
    public static long yearsAgoDays(Date date, int years) {
        LocalDate day = toLocalDate(date);
        return ChronoUnit.DAYS.between(day.minusYears(years), day);
    }

    /** The number of days from the date up to the same day the given number of years later. */
    public static long yearsAfterDays(Date date, int years) {
        LocalDate day = toLocalDate(date);
        return ChronoUnit.DAYS.between(day, day.plusYears(years));
    }

    /** The number of days from the day of one date to the day of another; negative when it lies before. */
    public static long daysBetween(Date from, Date to) {
        return ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    private static LocalDate toLocalDate(Date date) {
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
