/*
 * Orders the Account rows of the assist balance report. On screen (executeForFlat) they come by
 * the numbers of their assist values, dimension by dimension, then by account number; in an
 * export (executeForAssist) by their assist value ids, highest first, the order in which the
 * export's batches come, then by account number. Where currencies are kept apart, rows that tie
 * are ordered by currency id.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;

public class BalanceSubtotalSorter {

    /** Per assist dimension, the number of each value by its id. */
    private final List<Map<Long, String>> entityNumbers;

    public BalanceSubtotalSorter(List<Map<Long, String>> entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    /** The number of an assist value of the dimension: its base data's number, else the value itself. */
    public String getAssistNumber(int dimension, Object value) {
        if (value == null) {
            return "";
        }
        String number = value instanceof Long ? entityNumbers.get(dimension).get(value) : null;
        return number == null ? String.valueOf(value) : number;
    }

    public List<AssistBalanceSubtotal> executeForFlat(List<AssistBalanceSubtotal> subtotals, boolean byCurrency) {
        Comparator<AssistBalanceSubtotal> order = (a, b) -> 0;
        for (int i = 0; i < entityNumbers.size(); i++) {
            int dimension = i;
            order = order.thenComparing(s -> getAssistNumber(dimension, s.getSampleBalanceKey().getAssistValues().get(dimension)));
        }
        return sort(subtotals, order, byCurrency);
    }

    public List<AssistBalanceSubtotal> executeForAssist(List<AssistBalanceSubtotal> subtotals, boolean byCurrency) {
        Comparator<AssistBalanceSubtotal> order = (a, b) -> 0;
        for (int i = 0; i < entityNumbers.size(); i++) {
            int dimension = i;
            order = order.thenComparing(s -> s.getSampleBalanceKey().getAssistValues().get(dimension),
                    Comparator.nullsLast(Comparator.comparing(String::valueOf, BalanceSubtotalSorter::compareIds).reversed()));
        }
        return sort(subtotals, order, byCurrency);
    }

    private static List<AssistBalanceSubtotal> sort(List<AssistBalanceSubtotal> subtotals,
            Comparator<AssistBalanceSubtotal> order, boolean byCurrency) {
        AccountIndex accounts = AssistBalanceContext.get().getAccountIndex();
        order = order.thenComparing(s -> accounts.getAccountVO(s.getSampleBalanceKey().getAccountId()).getNumber());
        if (byCurrency) {
            order = order.thenComparingLong(s -> s.getSampleBalanceKey().getCurrencyId());
        }
        List<AssistBalanceSubtotal> sorted = new ArrayList<>(subtotals);
        sorted.sort(order);
        return sorted;
    }

    /** Ids compare as numbers where both are, else as text. */
    private static int compareIds(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
