/*
 * Stand-in for the finance extension's account-table references (kd.bos.ext.fi.accountref): which
 * account table an organisation's book uses in a period. The stand-in store keeps one table per
 * book for all its periods, the book's accounttable (gl_accountbook).
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

    private AccountRefUtils() {
    }

    /** The account table of the org's book of the book type in the period; 0 when it keeps no book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accounttable");
    }
}
