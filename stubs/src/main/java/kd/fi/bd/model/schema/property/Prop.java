/*
 * Stand-in for the finance base-data module (kd.fi.bd): one property of an entity's schema, named
 * by its owner (the entity) and its meta id, the name it is selected and filtered by.
 */
package kd.fi.bd.model.schema.property;

import java.io.Serializable;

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

    @Override
    public String toString() {
        return owner + "." + metaId;
    }
}
