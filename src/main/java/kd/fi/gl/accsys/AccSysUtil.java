package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the accounting system: the account books (gl_accountbook) that orgs keep per books type.
 */
public class AccSysUtil {

    private static final String BOOK_FIELDS = "id,org,bookstype";

    private AccSysUtil() {
    }

    /**
     * The main books type: the bd_accountbookstype whose accounttype is "1" (main; other values are
     * secondary books types); 0 when none is marked main.
     */
    public static long getMainBookTypeId() {
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[]{new QFilter("accounttype", "=", "1")});
        return bookType == null ? 0L : bookType.getLong("id");
    }

    /** The account book of that org and books type, or null when the org keeps none of that type. */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", BOOK_FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? null : toBookInfo(book);
    }

    /** The org's default book: its book of the main books type, or null when it keeps none. */
    public static AccountBookInfo getDefaultBookFromAccSys(Long orgId) {
        return getBookFromAccSys(orgId, getMainBookTypeId());
    }

    private static AccountBookInfo toBookInfo(DynamicObject book) {
        return new AccountBookInfo(book.getLong("id"), book.getLong("org"), book.getLong("bookstype"));
    }
}
