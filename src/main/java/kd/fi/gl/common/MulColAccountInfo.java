package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One account entry of a multi-column ledger scheme (entry of gl_multcol_scheme) as a node of the
 * scheme's column tree: its account (accountnum), side (dc "1" debit, "0" credit) and column key,
 * which is fd_ or fc_ by side followed by the entry's position among the sorted entries.
 */
public class MulColAccountInfo {

    private final long id;
    private final String number;
    private final String name;
    private final String dc;
    private final String colKey;
    private final List<MulColAccountInfo> childAccounts = new ArrayList<>();

    public MulColAccountInfo(DynamicObject entry, int idx) {
        DynamicObject account = entry.getDynamicObject("accountnum");
        this.id = account.getLong("id");
        this.number = account.getString("number");
        this.name = account.getString("name");
        this.dc = entry.getString("dc");
        this.colKey = ("1".equals(dc) ? "fd_" : "fc_") + idx;
    }

    public Long getID() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDC() {
        return dc;
    }

    public String getColKey() {
        return colKey;
    }

    public boolean hasChild() {
        return !childAccounts.isEmpty();
    }

    public List<MulColAccountInfo> getChildAccounts() {
        return childAccounts;
    }

    public void addChildAccount(MulColAccountInfo child) {
        childAccounts.add(child);
    }
}
