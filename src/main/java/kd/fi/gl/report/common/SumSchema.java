package kd.fi.gl.report.common;

import java.io.Serializable;

/**
 * The summing levels of a report built by a collector: the leaf schema (rows of the queried
 * accounts or items, with its chain of coarser levels), the parent schema (their parents) and the
 * total schema, plus a raw leaf and a raw parent store keyed as the leaf and parent schemas, where
 * rows are gathered before they are netted and filtered.
 */
public class SumSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataSchema leafDataSchema;
    private final DataSchema parentDataSchema;
    private final DataSchema totalDataSchema;
    private final DataSchema rawLeafDataSchema;
    private final DataSchema rawParentDataSchema;

    public SumSchema(DataSchema leafDataSchema, DataSchema parentDataSchema, DataSchema totalDataSchema) {
        this.leafDataSchema = leafDataSchema;
        this.parentDataSchema = parentDataSchema;
        this.totalDataSchema = totalDataSchema;
        this.rawLeafDataSchema = rawOf(leafDataSchema);
        this.rawParentDataSchema = rawOf(parentDataSchema);
    }

    private static DataSchema rawOf(DataSchema schema) {
        return schema == null ? null : new DataSchema(schema.getGroupIndex(), schema.getSumIndex());
    }

    public DataSchema getLeafDataSchema() {
        return leafDataSchema;
    }

    public DataSchema getParentDataSchema() {
        return parentDataSchema;
    }

    public DataSchema getTotalDataSchema() {
        return totalDataSchema;
    }

    public DataSchema getRawLeafDataSchema() {
        return rawLeafDataSchema;
    }

    public DataSchema getRawParentDataSchema() {
        return rawParentDataSchema;
    }
}
