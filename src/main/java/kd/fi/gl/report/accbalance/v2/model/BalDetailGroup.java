package kd.fi.gl.report.accbalance.v2.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

/**
 * The measure unit, assist group and common assist values of a balance row within its sum group; 0
 * (none) where the report does not show them.
 */
public class BalDetailGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final BalDetailGroup EMPTY = new BalDetailGroup(0L, 0L, new long[0]);

    private final long measureUnit;
    private final long assgrpId;
    private final long[] comAssistIds;

    public BalDetailGroup(long measureUnit, long assgrpId, long[] comAssistIds) {
        this.measureUnit = measureUnit;
        this.assgrpId = assgrpId;
        this.comAssistIds = comAssistIds;
    }

    /** The group of the values, one instance per query context. */
    public static BalDetailGroup createGrp(AccBalQueryContext context, long measureUnit, long assgrpId, long[] comAssistIds) {
        BalDetailGroup group = new BalDetailGroup(measureUnit, assgrpId, comAssistIds);
        return context.getFromCache(group, () -> group);
    }

    public long getMeasureUnit() {
        return measureUnit;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public long[] getComAssistIds() {
        return comAssistIds;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BalDetailGroup)) {
            return false;
        }
        BalDetailGroup other = (BalDetailGroup) obj;
        return measureUnit == other.measureUnit && assgrpId == other.assgrpId && Arrays.equals(comAssistIds, other.comAssistIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(measureUnit, assgrpId, Arrays.hashCode(comAssistIds));
    }
}
