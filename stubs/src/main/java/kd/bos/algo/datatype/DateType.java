/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the Date field type, a kind of
 * timestamp (a day at midnight).
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends TimestampType {

    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", java.util.Date.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof java.util.Date) {
            return value;
        }
        if (value instanceof Number) {
            return new java.util.Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        String text = value.toString().trim();
        return text.length() <= 10 ? java.sql.Date.valueOf(text) : java.sql.Timestamp.valueOf(text);
    }
}
