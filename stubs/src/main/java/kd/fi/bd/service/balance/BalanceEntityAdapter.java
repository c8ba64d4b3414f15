/*
 * Stand-in for the finance base-data module (kd.fi.bd): picks the balance entity that a query's
 * fields and filters can be read from. The host splits balances over several entities; the
 * stand-in store keeps every balance, with its assist and common-assist columns, in gl_balance,
 * so that is the entity for any fields and filters.
 */
package kd.fi.bd.service.balance;

import kd.bos.orm.query.QFilter;

public class BalanceEntityAdapter {

    private static final String BALANCE = "gl_balance";

    private BalanceEntityAdapter() {
    }

    public static String getBalanceEntity(String selectFields, QFilter[] filters) {
        return BALANCE;
    }
}
