package kd.fi.gl.accsys;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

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

    /** The main org view of the accounting system of the book type (bd_accountbookstype.orgview). */
    public static long getMainViewByOrgAndBT(long orgId, long bookTypeId) {
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "orgview",
                new QFilter[]{new QFilter("id", "=", bookTypeId)});
        return bookType == null ? 0L : bookType.getLong("orgview");
    }

    /**
     * The orgs below the given ones in the org view of that type (with the given ones when
     * includeSelf). The organisations keep one structure (bos_org.parent), which every view
     * shows.
     */
    public static Set<Long> getChildOrgId(String viewType, long viewId, Set<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        while (!todo.isEmpty()) {
            for (DynamicObject child : QueryServiceHelper.query("bos_org", "id",
                    new QFilter[]{new QFilter("parent", "=", todo.pop())})) {
                if (result.add(child.getLong("id"))) {
                    todo.add(child.getLong("id"));
                }
            }
        }
        if (includeSelf) {
            result.addAll(orgIds);
        }
        return result;
    }

    private static AccountBookInfo toBookInfo(DynamicObject book) {
        return new AccountBookInfo(book.getLong("id"), book.getLong("org"), book.getLong("bookstype"));
    }
}
