/*
 * Decides whether quantity values should be summed into a subtotal row of the assist balance
 * report. It walks a subtotal's nested subtotals down to measure-unit subtotals and compares their
 * measure unit ids. Two constructor flags override this check, and each decision is remembered for
 * the same subtotal instance.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.SubtotalType;

public class AssistBalQtyAggregator {



    /**
     * When true, every non-Total subtotal sums quantities, even when its rows use different
     * measure units.
     */
    private final boolean mulUnitSumEnabled;



    /**
     * Alone decides the result for Total subtotals.
     */
    private final boolean showTotalUnit;



    // results are cached per subtotal instance
    private final Map<AssistBalanceSubtotal, Boolean> cache = new IdentityHashMap<>(64);

    public AssistBalQtyAggregator(boolean mulUnitSumEnabled, boolean showTotalUnit) {
        this.mulUnitSumEnabled = mulUnitSumEnabled;
        this.showTotalUnit = showTotalUnit;
    }

    /**
     * Depth-first walk that stops at the first MeasureUnit node on each branch and does not look
     * below it. Example: a subtotal with two children, each holding two MeasureUnit subtotals,
     * returns all four. A node with no children and no MeasureUnit type yields an empty list.
     */
    public List<AssistBalanceSubtotal> collectMeasureUnitSubtotals(AssistBalanceSubtotal subtotal) {
        if (subtotal.getType() == SubtotalType.MeasureUnit) {
            return Collections.singletonList(subtotal);
        }
        List<AssistBalanceSubtotal> nestSubtotals = subtotal.getNestSubtotals();
        if (nestSubtotals == null || nestSubtotals.isEmpty()) {
            return Collections.emptyList();
        }
        List<AssistBalanceSubtotal> result = new ArrayList<>();
        for (AssistBalanceSubtotal child : nestSubtotals) {
            result.addAll(collectMeasureUnitSubtotals(child));
        }
        return result;
    }

    /**
     * The cache is an IdentityHashMap, so only the same subtotal object reuses a result. Equal but
     * separate instances are each computed and stored.
     */
    public boolean shouldAggregateQty(AssistBalanceSubtotal subtotal) {
        Boolean cached = this.cache.get(subtotal);
        if (cached != null) {
            return cached.booleanValue();
        }
        boolean result = doShouldAggregateQty(subtotal);
        this.cache.put(subtotal, Boolean.valueOf(result));
        return result;
    }

    private boolean doShouldAggregateQty(AssistBalanceSubtotal subtotal) {
        if (subtotal.getType() == SubtotalType.Total) {
            return this.showTotalUnit;
        }
        if (this.mulUnitSumEnabled) {
            return true;
        }
        // quantities can only be summed when all nested rows share one measure unit
        List<AssistBalanceSubtotal> muSubtotals = collectMeasureUnitSubtotals(subtotal);
        // With no measure-unit subtotals below, there is nothing to sum, so no quantity is
        // aggregated.
        if (muSubtotals.isEmpty()) {
            return false;
        }
        // Example: unit ids [5, 5, 5] give one distinct value, so the quantities are summed; [5,
        // 7] give two, so they are not.
        long distinctCount = muSubtotals.stream()
                .map(s -> s.getSampleBalanceKey().getMeasureUnitId())
                .distinct()
                .count();
        return distinctCount == 1;
    }

}
