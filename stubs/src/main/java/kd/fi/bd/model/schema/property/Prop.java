/*
 * Stand-in for the finance base-data module (kd.fi.bd): one property of an entity's schema, named
 * by its owner (the entity) and its meta id, the name it is selected and filtered by.
 */
package kd.fi.bd.model.schema.property;

import java.io.Serializable;

import kd.bos.algo.Row;

public class Prop implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String owner;
    private final String metaId;

    public Prop(String owner, String metaId) {
        this.owner = owner;
        this.metaId = metaId;
    }

    public String getMetaId() {
        return metaId;
    }

    /** The full name of the property: its path on the entity, the meta id. */
    public String toFullName() {
        return metaId;
    }

    /** The name of the type (entity) the property belongs to. */
    public String toTypeName() {
        return owner;
    }

    /** The properties' meta ids as a select list. */
    public static String toSelectFieldStr(Prop... props) {
        StringBuilder select = new StringBuilder();
        for (Prop prop : props) {
            select.append(select.length() == 0 ? "" : ",").append(prop.getMetaId());
        }
        return select.toString();
    }

    /** The property's value in a row selected by meta id. */
    public Long longOf(Row row) {
        return row.getLong(metaId);
    }

    public String stringOf(Row row) {
        return row.getString(metaId);
    }

    public Boolean booleanOf(Row row) {
        return row.getBoolean(metaId);
    }

    @Override
    public String toString() {
        return owner + "." + metaId;
    }
}
