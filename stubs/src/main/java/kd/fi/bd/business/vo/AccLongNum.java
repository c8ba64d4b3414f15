/*
 * Stand-in for the finance base-data module (kd.fi.bd.business.vo): an account's long number, the
 * numbers of its path joined with "_" (1122_1122.01), and the filter of the accounts at and below it.
 */
package kd.fi.bd.business.vo;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class AccLongNum {

    private final String longNumber;

    public AccLongNum(String longNumber) {
        this.longNumber = longNumber;
    }

    /** The accounts (bd_accountview) with this long number or one below it. */
    public QFilter getChildFilter() {
        return new QFilter("longnumber", QCP.equals, longNumber).or(new QFilter("longnumber", QCP.like, longNumber + "\\_%"));
    }
}
