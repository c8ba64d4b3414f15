/*
 * Stand-in for the finance base-data module (kd.fi.bd): one common assist of a book, an extra
 * dimension that vouchers and balances keep in their own column (comassist1, comassist2, ...) with
 * values from one base-data entity.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

public class CommonAssist implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The column that holds its values, as getKey. */
    public final String key;
    private final String name;
    private final String entityId;

    public CommonAssist(String key, String name, String entityId) {
        this.key = key;
        this.name = name;
        this.entityId = entityId;
    }

    /** The column that holds its values: comassist1, comassist2, ... */
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The base-data entity its values come from. */
    public String getEntityId() {
        return entityId;
    }
}
