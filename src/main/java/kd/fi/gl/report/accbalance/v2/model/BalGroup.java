/*
 * Pairs a sum group and a detail group into one serializable key held in final fields. equals and
 * hashCode both go through the two parts, so keys built from equal parts match as map or set keys.
 * createGrp takes both parts straight from the row.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

/**
 * The full key of a balance row: its sum group and its detail group.
 */
public class BalGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BalSumGroup balSumGroup;
    private final BalDetailGroup balDetailGroup;

    public BalGroup(BalSumGroup balSumGroup, BalDetailGroup balDetailGroup) {
        this.balSumGroup = balSumGroup;
        this.balDetailGroup = balDetailGroup;
    }

    /** The key of the row's groups. */
    public static BalGroup createGrp(AccBalQueryContext context, BalanceRow row) {
        return new BalGroup(row.getBalSumGroup(), row.getBalDetailGroup());
    }

    public BalSumGroup getBalSumGroup() {
        return balSumGroup;
    }

    public BalDetailGroup getBalDetailGroup() {
        return balDetailGroup;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BalGroup && balSumGroup.equals(((BalGroup) obj).balSumGroup)
                && balDetailGroup.equals(((BalGroup) obj).balDetailGroup);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, so equal keys always give equal hashes.
        return Objects.hash(balSumGroup, balDetailGroup);
    }
}
