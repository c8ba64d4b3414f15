/*
 * Stand-in for the platform's time-zone service (kd.bos.service): the system time zone, which the
 * stand-in host takes from the Java runtime's default zone.
 */
package kd.bos.service;

import java.util.TimeZone;

public class InteTimeZone {

    private final TimeZone timeZone;

    private InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone(TimeZone.getDefault());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** The zone's id (for example Asia/Shanghai), as the data set engine's to_date reads it. */
    public String getTimeArea() {
        return timeZone.getID();
    }
}
