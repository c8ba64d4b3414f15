package kd.fi.gl.report.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Positions of the fields of a report's output row, read from its row meta by name: the account,
 * the assist group, the count, the opening (begin...), closing (end...) and year-to-date
 * (yeardebit..., yearcredit...) amounts, and the debit and credit balance columns that are netted
 * against each other (yearbdebit/yearbcredit, begindebit/begincredit, enddebit/endcredit, paired
 * by position).
 */
public class OutPutIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String[] BALANCE_PREFIXES = {"yearb", "begin", "end"};

    protected final RowMeta rowMeta;
    private final List<Integer> countIndexes = new ArrayList<>(1);
    private final List<Integer> beginIndexes;
    private final List<Integer> endIndexes;
    private final List<Integer> yearIndexes;
    private final List<Integer> debitBalanceIndexes;
    private final List<Integer> creditBalanceIndexes;

    /** The positions are worked out once here: the collector reads them for every row. */
    public OutPutIndex(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        if (getFieldIndex("count") >= 0) {
            countIndexes.add(getFieldIndex("count"));
        }
        beginIndexes = amountIndexes("begin");
        endIndexes = amountIndexes("end");
        yearIndexes = amountIndexes("yeardebit");
        yearIndexes.addAll(amountIndexes("yearcredit"));
        debitBalanceIndexes = balanceIndexes(true);
        creditBalanceIndexes = balanceIndexes(false);
    }

    public int getFieldCount() {
        return rowMeta.getFieldCount();
    }

    /** The field's position, -1 when the row has no such field. */
    public int getFieldIndex(String name) {
        return rowMeta.getFieldIndex(name, false);
    }

    public int getAccountIndex() {
        return getFieldIndex("account");
    }

    public int getAssgrpIndex() {
        return getFieldIndex("assgrp");
    }

    public List<Integer> getCountIndexes() {
        return countIndexes;
    }

    public List<Integer> getBeginIndexes() {
        return beginIndexes;
    }

    public List<Integer> getEndIndexes() {
        return endIndexes;
    }

    public List<Integer> getYearIndexes() {
        return yearIndexes;
    }

    public List<Integer> getDebitBalanceIndexes() {
        return debitBalanceIndexes;
    }

    public List<Integer> getCreditBalanceIndexes() {
        return creditBalanceIndexes;
    }

    private List<Integer> amountIndexes(String prefix) {
        List<Integer> indexes = new ArrayList<>();
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().startsWith(prefix) && fields[i].getDataType().getJavaType() == BigDecimal.class) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    private List<Integer> balanceIndexes(boolean debit) {
        List<Integer> indexes = new ArrayList<>();
        for (String name : rowMeta.getFieldNames()) {
            for (String prefix : BALANCE_PREFIXES) {
                int credit = name.startsWith(prefix + "debit")
                        ? getFieldIndex(prefix + "credit" + name.substring(prefix.length() + "debit".length())) : -1;
                if (credit >= 0) {
                    indexes.add(debit ? getFieldIndex(name) : credit);
                }
            }
        }
        return indexes;
    }
}
