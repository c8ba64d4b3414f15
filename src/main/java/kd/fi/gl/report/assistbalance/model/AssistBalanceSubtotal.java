/*
 * One row of the assist balance report: its kind, the key of the balances it sums (the first of
 * them for the parts they do not share), the summed amounts, the rows nested below it and, in tree
 * style, the assist tree node it stands for and the row of the node's parent.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssistBalanceSubtotal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SubtotalType type;
    private final BalanceRow row;
    private final List<AssistBalanceSubtotal> nestSubtotals = new ArrayList<>();
    private AssistTreeCategoryVO assistTreeCategoryVO;
    private AssistBalanceSubtotal parentPoint;

    public AssistBalanceSubtotal(SubtotalType type, AssistBalanceKey sampleBalanceKey, AssistBalanceAmountRow amount) {
        this.type = type;
        this.row = new BalanceRow(sampleBalanceKey, amount);
    }

    public SubtotalType getType() {
        return type;
    }

    public AssistBalanceKey getSampleBalanceKey() {
        return row.getBalanceKey();
    }

    public AssistBalanceAmountRow getAmount() {
        return row.getAmount();
    }

    /** The row's own figures and its key, for the display filters (BalanceRow.filterNoDisplay). */
    public BalanceRow getBalanceRow() {
        return row;
    }

    public List<AssistBalanceSubtotal> getNestSubtotals() {
        return nestSubtotals;
    }

    /** The rows this one comes out as: itself and every row nested below it. */
    public int estimateTargetRowCount() {
        int count = 1;
        for (AssistBalanceSubtotal nest : nestSubtotals) {
            count += nest.estimateTargetRowCount();
        }
        return count;
    }

    public AssistTreeCategoryVO getAssistTreeCategoryVO() {
        return assistTreeCategoryVO;
    }

    public void setAssistTreeCategoryVO(AssistTreeCategoryVO assistTreeCategoryVO) {
        this.assistTreeCategoryVO = assistTreeCategoryVO;
    }

    /** The row of the assist tree node's parent; null at the top of the tree and outside tree style. */
    public AssistBalanceSubtotal getParentPoint() {
        return parentPoint;
    }

    public void setParentPoint(AssistBalanceSubtotal parentPoint) {
        this.parentPoint = parentPoint;
    }

    @Override
    public String toString() {
        return type + " " + row;
    }
}
