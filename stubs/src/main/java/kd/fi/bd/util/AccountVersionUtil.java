/*
 * Stand-in for the finance base-data module (kd.fi.bd): the date bounds of account versions. A
 * version runs from its start date to its end date; the first version of an account starts no
 * earlier than getInitBeginDate and a version still in force ends on getEndDate.
 */
package kd.fi.bd.util;

import java.util.Date;

public class AccountVersionUtil {

    private AccountVersionUtil() {
    }

    public static Date getInitBeginDate() {
        return java.sql.Date.valueOf("1900-01-01");
    }

    public static Date getEndDate() {
        return java.sql.Date.valueOf("2999-12-31");
    }
}
