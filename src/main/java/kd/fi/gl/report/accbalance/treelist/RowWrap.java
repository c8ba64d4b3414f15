/*
 * Wraps one row array of the tree list together with its group, nesting level and row type, plus
 * attached assist and measure-unit detail rows. refineTreeAttr fills the tree columns that
 * ColIndex locates: rowid and pid are built by joining dimension values, account, currency and
 * single rows are cut to root, the org name is indented by level, and the group-node flag is set.
 * The data array is shared, so the setters and refineTreeAttr change it in place.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 行集合组
 */
public class RowWrap {

    /**
     * 分组信息
     */
    private RowWrapGroup rowGroup;
    /**
     * 行数据源
     */
    private Object[] data;
    /**
     * 分组层
     */
    private int level = 0;
    /**
     * 行类型
     */
    private RowType rowType;
    /**
     * 辅助项明细行
     */
    private List<Object[]> assistRows = new ArrayList<>();
    /**
     * 计量单位明细行
     */
    private List<Object[]> measureunitRows = new ArrayList<>();

    /**
     * Keeps the given array without copying, so later edits show in the caller's array too.
     */
    public RowWrap(RowWrapGroup rowGroup, Object[] data, RowType rowType) {
        this.rowGroup = rowGroup;
        this.data = data;
        this.rowType = rowType;
    }

    public RowWrap() {

    }

    /**
     * 处理列 rowid pid 及显示
     *
     * @param colIndex 静态结构：列索引
     */
    public void refineTreeAttr(ColIndex colIndex) {
        // When rowGroup.isAllCurrency() is true, currency is part of the id. pid swaps org for
        // parent org, so each org row hangs under its parent org's row. Example: account 1001,
        // currency 1, org 7 and parent org 3 give rowid 100117 and pid 100113.
        if (rowGroup.isAllCurrency()) {
            // rowid多个维度的拼接值
            data[colIndex.getRowid()] = join(new int[]{
                colIndex.getAccountId(), colIndex.getCurrencyId(), colIndex.getOrgId()});
            data[colIndex.getPid()] = join(new int[]{
                colIndex.getAccountId(), colIndex.getCurrencyId(), colIndex.getPorgid()});
            if (RowType.CURRENCY_SUM == rowType || RowType.ORG_SUM == rowType) {
                data[colIndex.getIsgroupnode()] = true;
            }
        } else {
            // rowid多个维度的拼接值
            data[colIndex.getRowid()] = join(new int[]{
                colIndex.getAccountId(), colIndex.getOrgId()});
            data[colIndex.getPid()] = join(new int[]{
                colIndex.getAccountId(), colIndex.getPorgid()});
            // Without all currencies, account sums also become group nodes, since the account
            // level is itself a parent.
            if (RowType.ACCOUNT_SUM == rowType || RowType.CURRENCY_SUM == rowType || RowType.ORG_SUM == rowType) {
                data[colIndex.getIsgroupnode()] = true;
            }
        }
        // Account-sum, currency-sum and single rows get pid 0 whatever the branch above set, which
        // makes them roots.
        if (RowType.ACCOUNT_SUM == rowType || RowType.CURRENCY_SUM == rowType || RowType.SINGLE == rowType) {
            data[colIndex.getPid()] = "0"; // 根节点
        }
        StringBuilder formatOrgName = new StringBuilder();
        // 组织名称按层级缩进
        for (int i = 0; i < this.getLevel(); i++) {
            formatOrgName.append("  ");
        }
        formatOrgName.append(data[colIndex.getForgName()]);
        data[colIndex.getForgName()] = formatOrgName.toString();
        // Only detail rows are set to false here; non-detail rows not flagged true above keep
        // whatever flag value the array already held.
        if (RowType.DETAIL == rowType) {
            data[colIndex.getIsgroupnode()] = false;
        } else {
            data[colIndex.getOrgName()] = this.getDataItem(colIndex.getOrgName());
        }

    }

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller uses
     * the result.
     */
    public <T> T getDataItem(int itemIndex) {
        return (T) data[itemIndex];
    }

    /**
     * 列字段拼接
     *
     * @param indexes 列索引
     */
    public String join(int[] indexes) {
        return join(data, indexes);
    }

    public String join(Object[] data, int[] indexes) {
        List<String> valueSet = new ArrayList<>(indexes.length);
        // Negative indexes and null values become empty strings, and the parts are joined with no
        // separator.
        Arrays.stream(indexes).forEach(x -> valueSet.add(x >= 0 && null != data[x] ? data[x].toString() : ""));
        return String.join("", valueSet);
    }

    /**
     * 多个列值拼一个 id:
     * 公共列 + comassist 列 + measureunit + org列（去重后拼接）
     *
     * @param colIndex 列索引
     */
    public String joinAssistgrp(Object[] data, ColIndex colIndex, int[] commonIndex) {
        int commonLen = commonIndex.length;
        // Two extra slots hold the measureunit and org indexes after the common and comassist
        // indexes.
        int[] indexes = new int[commonLen + colIndex.getComassists().size() + 2];
        System.arraycopy(commonIndex, 0, indexes, 0, commonLen);
        for (int i = 0; i < colIndex.getComassists().size(); i++) {
            indexes[commonLen + i] = colIndex.getComassists().get(i);
        }
        indexes[indexes.length - 2] = colIndex.getMeasureunit();
        indexes[indexes.length - 1] = colIndex.getOrgId();
        // A HashSet keeps each equal value once, and the joined order follows hash iteration, not
        // index order.
        Set<String> valueSet = new HashSet<>(indexes.length);
        Arrays.stream(indexes).forEach(x -> valueSet.add(x >= 0 && null != data[x] ? data[x].toString() : ""));
        return String.join("", valueSet);
    }

    public void setAmountDataItem(int itemIndex, BigDecimal value) {
        data[itemIndex] = value;
    }

    public void setDataItem(int itemIndex, Object value) {
        data[itemIndex] = value;
    }

    public Object[] getData() {
        return data;
    }

    /**
     * SINGLE counts as detail because such a row is both a sum and a detail.
     */
    public boolean isDetail() {
        return RowType.DETAIL == this.getRowType() || RowType.SINGLE == this.getRowType();
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void addAssistRow(Object[] assistRow) {
        assistRows.add(assistRow);
    }

    public List<Object[]> getAssistRows() {
        return assistRows;
    }

    public List<Object[]> getMeasureunitRows() {
        return measureunitRows;
    }

    public void addMeasureunitRow(Object[] measureunitRow) {
        measureunitRows.add(measureunitRow);
    }

    /**
     * Copies the data array shallowly and sets the copy's type to ORG_SUM; level starts at 0 and
     * the assist and measure-unit row lists start empty.
     */
    public RowWrap cloneRow() {
        return new RowWrap(this.rowGroup, this.data.clone(), RowType.ORG_SUM);
    }

    public RowType getRowType() {
        return rowType;
    }

    public void setRowType(RowType rowType) {
        this.rowType = rowType;
    }

    public enum RowType {
        /**
         * 合计
         */
        TOTAL,
        /**
         * 科目合计
         */
        ACCOUNT_SUM,
        /**
         * 组织合计
         */
        ORG_SUM,
        /**
         * 币种合计
         */
        CURRENCY_SUM,
        /**
         * 辅助组汇总
         */
        ASSIST_SUM,
        /**
         * 明细
         */
        DETAIL,
        /**
         * 单行 (既是合计又是明细)
         */
        SINGLE;
    }

}
