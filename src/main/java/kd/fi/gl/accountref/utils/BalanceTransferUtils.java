package kd.fi.gl.accountref.utils;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * Account references across account versions (bd_accountview rows that share a masterid, each in
 * force from its start date to its end date).
 */
public class BalanceTransferUtils {

    private BalanceTransferUtils() {
    }

    /** The filter of the account versions in force on the date. */
    public static QFilter getAccountRefFilter(Date date) {
        return new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date));
    }
}
