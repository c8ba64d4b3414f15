package kd.fi.gl.accsys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One account book of the accounting system (entity gl_accountbook): the book of one org for one
 * books type.
 */
public class AccountBookInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final long orgId;
    private final long bookTypeId;

    public AccountBookInfo(long id, long orgId, long bookTypeId) {
        this.id = id;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    /** The gl_accountbook id. */
    public long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    /** The book's base currency (gl_accountbook.basecurrency); 0 when the book has none. */
    public long getBaseCurrencyId() {
        return bookValue("basecurrency");
    }

    /** The period the book's cash flow starts from (gl_accountbook.cashinitperiod); 0 when not set. */
    public long getCashinitPeriodId() {
        return bookValue("cashinitperiod");
    }

    /** The period the opening cash flow counts for: the cash flow start period, else the book's start period. */
    public long getEffectiveCashInitPeriodId() {
        long period = getCashinitPeriodId();
        return period != 0L ? period : bookValue("startperiod");
    }

    private long bookValue(String field) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", field, new QFilter[]{new QFilter("id", "=", id)});
        return book == null ? 0L : book.getLong(field);
    }
}
