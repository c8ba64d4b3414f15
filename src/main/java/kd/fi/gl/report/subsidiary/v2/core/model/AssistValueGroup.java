package kd.fi.gl.report.subsidiary.v2.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.gl.util.FlexUtils;

/**
 * The assist values a ledger row is kept apart by: on an export of all values, the row's value of
 * each assist dimension the query names (read from the field aliased by its flex field; 0 when the
 * row has none); otherwise none, every value sharing one ledger.
 */
public class AssistValueGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> values;

    private AssistValueGroup(List<Long> values) {
        this.values = values;
    }

    public static AssistValueGroup create(List<FlexUtils.AssistFilterEntry> entries, Row row, boolean exportAll) {
        List<Long> values = new ArrayList<>();
        if (exportAll) {
            for (FlexUtils.AssistFilterEntry entry : entries) {
                Object value = row.get(entry.getProperty());
                values.add(value == null ? 0L : Long.valueOf(value.toString()));
            }
        }
        return new AssistValueGroup(values);
    }

    /** The group of the given values, one per assist dimension. */
    public static AssistValueGroup of(List<Long> values) {
        return new AssistValueGroup(values);
    }

    public List<Long> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AssistValueGroup && values.equals(((AssistValueGroup) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
