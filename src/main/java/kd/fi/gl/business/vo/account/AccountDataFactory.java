package kd.fi.gl.business.vo.account;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Row;

/**
 * Makes account data objects from account rows; the fields it is made with are those read (id,
 * number, longnumber, isleaf, dc, ...), the others stay empty.
 */
public class AccountDataFactory {

    private final List<String> fields;

    public AccountDataFactory(String[] fields) {
        this.fields = Arrays.asList(fields);
    }

    public AccountData createFromDataRow(Row row) {
        AccountData data = new AccountData();
        data.id = fields.contains("id") ? row.getLong("id") : null;
        data.num = fields.contains("number") ? row.getString("number") : null;
        data.longNum = fields.contains("longnumber") ? row.getString("longnumber") : null;
        data.leaf = fields.contains("isleaf") && Boolean.TRUE.equals(row.getBoolean("isleaf"));
        data.dc = fields.contains("dc") ? row.getString("dc") : null;
        return data;
    }

    /** An account as a report reads it. */
    public static class AccountData implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        private String num;
        private String longNum;
        private boolean leaf;
        private String dc;

        public Long getId() {
            return id;
        }

        public String getNum() {
            return num;
        }

        public String getLongNum() {
            return longNum;
        }

        public boolean isLeaf() {
            return leaf;
        }

        public String getDc() {
            return dc;
        }
    }
}
