/*
 * Stand-in for the finance base-data module (kd.fi.bd): one property of an entity's schema, named
 * by its owner (the entity) and its meta id, the name it is selected and filtered by.
 */
package kd.fi.bd.model.schema.property;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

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

    /** The owner and the meta id, "owner.metaId": the name the property is selected and read by. */
    public String toFullName() {
        return owner + "." + metaId;
    }

    /** The owner's name. */
    public String toTypeName() {
        return owner;
    }

    /** The full names of the properties as one select list. */
    public static String toSelectFieldStr(Prop... props) {
        return Arrays.stream(props).map(Prop::toFullName).collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        return owner + "." + metaId;
    }
}
