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
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                new QFilter[]{new QFilter("id", "=", id)});
        return book == null ? 0L : book.getLong("basecurrency");
    }
}
