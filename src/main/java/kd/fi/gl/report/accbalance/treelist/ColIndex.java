/*
 * Holds the column positions used by the account-balance tree list, worked out once from a
 * RowMeta. instance(RowMeta) looks up the named columns and collects BigDecimal columns as
 * amounts, with those whose name contains qty also kept as quantities. It also collects columns
 * prefixed comassist. It then assigns five extra positions just past the last field for org name,
 * indented org name, rowid, pid and the group-node flag, so row arrays must hold at least
 * fieldCount + 5 values. The fluent setters return this, and RowWrap reads the getters to build
 * ids and fill the extra columns.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * 静态结构：列索引
 */
public class ColIndex {

    /**
     * rowid, pid and isgroupnode are positions appended after the RowMeta fields and are filled by
     * RowWrap.refineTreeAttr.
     */
    private int rowid;
    private int pid;
    private int isgroupnode;
    /**
     * 上级核算组织ID
     */
    private int porgid;

    /*
     * 组维度列
     */
    private int accountId;
    private int currencyId;
    private int measureunit;

    // 报表单独列
    /**
     * 核算组织
     */
    private int orgId;
    /**
     * 核算组织名称
     */
    private int orgName;
    /**
     * 按层级缩进的核算组织名称
     */
    private int forgName;
    /**
     * 辅助项
     */
    private int assgrp;
    /**
     * 金额列集合
     */
    private List<Integer> amounts;
    /**
     * 数量列 集合
     */
    private List<Integer> qtyAmounts;
    /**
     * 辅助 列集合
     */
    private List<Integer> comassists;

    /**
     * Private, so instances come only from the static instance factories.
     */
    private ColIndex () {
    }

    /**
     * Gives an index whose int positions are all 0 and whose lists are null; callers must set them
     * before use.
     */
    public static ColIndex instance() {
        return new ColIndex();
    }

    public static ColIndex instance(RowMeta rowMeta) {
        ColIndex colIndex = instance();
        int orgColIndex = rowMeta.getFieldIndex("org", false);
        int accIdIndex = rowMeta.getFieldIndex("accountnumber", false);
        int porgidIndex = rowMeta.getFieldIndex("porgid", false);
        int measureunitIndex = rowMeta.getFieldIndex("measureunit", false);
        int currencyIndex = rowMeta.getFieldIndex("currency", false);
        // Only assgrp is checked for presence first; when it is missing the value stays -1, and
        // RowWrap's join methods turn any negative index into an empty string.
        int assgrpIndex = -1;
        // 结果集中可能不存在"assgrp"列
        if (Arrays.stream(rowMeta.getFields()).anyMatch(x -> "assgrp".equals(x.getName()))) {
            assgrpIndex = rowMeta.getFieldIndex("assgrp", false);
        }
        List<Integer> amountIndexes = new ArrayList<>(8);
        List<Integer> qtyAmountIndexes = new ArrayList<>(8);
        List<Integer> comassistIndexes = new ArrayList<>(8);
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // amounts(BigDecimal)
            if (field.getDataType().getJavaType() == BigDecimal.class) {
                amountIndexes.add(i);
                if (field.getName().contains("qty")) {
                    qtyAmountIndexes.add(i);
                }
            }
            // comassist
            if (field.getName().startsWith("comassist")) {
                comassistIndexes.add(i);
            }
        }
        // Example: with 20 fields, orgName is 20, forgName 21, rowid 22, pid 23 and isgroupnode
        // 24.
        int cols = rowMeta.getFieldCount();
        int orgNameIndex = cols;
        int forgNameIndex = orgNameIndex + 1;
        // IDs
        int rowidIndex = forgNameIndex + 1;
        int pidIndex = rowidIndex + 1;
        int isgroupnodeIndex = pidIndex + 1;
            // orgId points at the existing org field, while orgName points at the first appended
            // position.
            colIndex.rowid(rowidIndex).pid(pidIndex).porgid(porgidIndex).currencyId(currencyIndex)
                .measureunit(measureunitIndex).forgName(forgNameIndex).isgroupnode(isgroupnodeIndex).accountId(accIdIndex)
            .orgId(orgColIndex).orgName(orgNameIndex).assgrp(assgrpIndex)
            .amounts(amountIndexes).qtyAmounts(qtyAmountIndexes).comassists(comassistIndexes);
        return colIndex;
    }

    public int getRowid() {
        return rowid;
    }

    public ColIndex rowid(int rowid) {
        this.rowid = rowid;
        return this;
    }

    public int getPid() {
        return pid;
    }

    public ColIndex pid(int pid) {
        this.pid = pid;
        return this;
    }

    public int getIsgroupnode() {
        return isgroupnode;
    }

    public ColIndex isgroupnode(int isgroupnode) {
        this.isgroupnode = isgroupnode;
        return this;
    }

    public int getPorgid() {
        return porgid;
    }

    public ColIndex porgid(int porgid) {
        this.porgid = porgid;
        return this;
    }

    public int getAccountId() {
        return accountId;
    }

    public ColIndex accountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public ColIndex currencyId(int currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public int getMeasureunit() {
        return measureunit;
    }

    public ColIndex measureunit(int measureunit) {
        this.measureunit = measureunit;
        return this;
    }

    public int getOrgId() {
        return orgId;
    }

    public ColIndex orgId(int orgId) {
        this.orgId = orgId;
        return this;
    }

    public int getOrgName() {
        return orgName;
    }

    public ColIndex orgName(int orgName) {
        this.orgName = orgName;
        return this;
    }

    public int getForgName() {
        return forgName;
    }

    public ColIndex forgName(int forgName) {
        this.forgName = forgName;
        return this;
    }

    public int getAssgrp() {
        return assgrp;
    }

    public ColIndex assgrp(int assgrp) {
        this.assgrp = assgrp;
        return this;
    }

    /**
     * Returns the stored list itself, so callers share it with this index.
     */
    public List<Integer> getAmounts() {
        return amounts;
    }

    public ColIndex amounts(List<Integer> amounts) {
        this.amounts = amounts;
        return this;
    }

    public List<Integer> getQtyAmounts() {
        return qtyAmounts;
    }

    public ColIndex qtyAmounts(List<Integer> qtyAmounts) {
        this.qtyAmounts = qtyAmounts;
        return this;
    }

    public List<Integer> getComassists() {
        return comassists;
    }

    public ColIndex comassists(List<Integer> comassists) {
        this.comassists = comassists;
        return this;
    }

}
