/*
 * Builds the grand-total row for the subsidiary ledger report in one of two ways. The first query
 * re-reads vouchers and the cached opening balances to produce a single total row. The second
 * query derives the total from a detail dataset that has already been built. Both take their
 * inputs from the shared Context: voucher filters, the opening-balance cache ID, the base
 * currency, the detail row layout and the grouping columns. The second path reshapes its result to
 * the exact columns of the detail dataset so the caller can union the two.
 */
package kd.fi.gl.report.subsidiary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class SubsidiaryTotalQuery implements TotalQuery<Map<String, HashSet<Object>>> {

    /**
     * Standalone total: debit and credit come from vouchers, and the closing amount is the opening
     * balance plus debit minus credit, returned as one row in the detail layout.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj, Context context) {
        // With no selection there is nothing to total, so an empty dataset is returned instead of
        // a row.
        if (selectedObj == null) {
            return GLUtil.getEmptyDS(getClass());
        }

        // The voucher filters were serialized into the context by an earlier stage and are rebuilt
        // here, so both paths total the same vouchers.
        QFilter[] vchFilters = GLUtil.deserializeQFilter(context.query(SubsidiarySchema.schema.Key_vchFilterStr));

        VoucherSchema schema = VoucherSchema.instance;
        // Only the credit, debit and assgrp columns are fetched, and the query is wrapped in the
        // business time-out guard; try-with-resources closes the dataset.
        try (DataSet voucher = BusinessLimitService.voucherQueryWithTimeOut(() -> VoucherQueryUtils
                .queryDataSet(Prop.toSelectFieldStr(schema.creditLocal, schema.debitLocal, schema.assgrp), vchFilters, null, -1))) {
            BigDecimal creditSum = BigDecimal.ZERO, debitSum = BigDecimal.ZERO, endSum = BigDecimal.ZERO;

            // A groupBy with no key collapses every voucher into at most one row; if no row comes
            // back, debit and credit stay zero.
            try (DataSet voucherSum = voucher.select(new String[] { schema.creditLocal.toFullName(), schema.debitLocal.toFullName() }).groupBy()
                    .sum(schema.creditLocal.toFullName()).sum(schema.debitLocal.toFullName()).finish()) {
                if (voucherSum.hasNext()) {
                    Row row = voucherSum.next();
                    creditSum = row.getBigDecimal(schema.creditLocal.toFullName());
                    debitSum = row.getBigDecimal(schema.debitLocal.toFullName());
                }
            }

            // Opening balances were cached as a dataset under this ID. Passing true to toDataSet
            // reads them all, and summing endlocal gives the total opening balance.
            String beginBalanceCacheID = context.query(SubsidiarySchema.schema.Key_beginBalanceCacheID);
            try (DataSet beginBalanceSum = Algo.getCacheDataSet(beginBalanceCacheID)
                    .toDataSet(Algo.create(this.getClass().getName() + "#beginBalance"), true).select("endlocal").groupBy().sum("endlocal").finish()) {
                if (beginBalanceSum.hasNext()) {
                    endSum = beginBalanceSum.next().getBigDecimal("endlocal");
                }
                // Example: opening 50, debit 300, credit 100 gives 250; opening -500 with the same
                // amounts gives -300.
                endSum = endSum.add(debitSum.subtract(creditSum));
            }

            // At this point the key holds a RowMeta object, because doTotalQuery replaces the
            // cached ID with the resolved RowMeta before calling here.
            RowMeta rowMeta = context.query(TotalCalculateReportPlugin.Key_detailRowMeta);
            Object[] totalRow = new Object[rowMeta.getFields().length];
            totalRow[rowMeta.getFieldIndex("rowtype")] = "5";
            totalRow[rowMeta.getFieldIndex("desc")] = ResManager.loadKDString("本期总合计", "TotalCalculateReportPlugin_1",
                GLApp.instance.reportModule());
            // compareTo yields -1, 0 or 1, so dc is "-1", "0" or "1". Since endlocal is stored as
            // an absolute value, dc carries the sign: -300 becomes dc "-1" and endlocal 300.
            totalRow[rowMeta.getFieldIndex("dc")] = endSum.compareTo(BigDecimal.ZERO) + "";
            totalRow[rowMeta.getFieldIndex("debitlocal")] = debitSum;
            totalRow[rowMeta.getFieldIndex("creditlocal")] = creditSum;
            totalRow[rowMeta.getFieldIndex("endlocal")] = endSum.abs();
            totalRow[rowMeta.getFieldIndex("basecurrency")] = context.query(SubsidiarySchema.schema.Key_baseCurrencyID);

            // Every column not set above stays null in the single appended row.
            DataSetBuilder totalDsBuilder = Algo.create(this.getClass().getName() + "#totalRow").createDataSetBuilder(rowMeta);
            totalDsBuilder.append(totalRow);
            return totalDsBuilder.build();
        }
    }

    /**
     * Total derived from the detail dataset. The debit, credit and quantity sums come from rows
     * with rowtype 4 (the period totals), and a signed closing balance is rebuilt from per-group endlocal values.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj, DataSet detailDS, Context context) {
        if (selectedObj == null) {
            return GLUtil.getEmptyDS(getClass());
        }

        List<String> assTypeSel = context.query(SubsidiarySchema.schema.Key_assTypeSel);
        String[] SUMBY = (String[]) context.query(SubsidiarySchema.schema.Key_sumBy);
        Long currLocal = context.query(SubsidiarySchema.schema.Key_baseCurrencyID);// 本位币
        // The group key is the selected assistance types, then account, currency column and
        // optionally measure unit: one ledger, whichever side its balance is on.
        List<String> groupbys = new ArrayList<>(assTypeSel);
        groupbys.add("accountnumber");
        groupbys.add("currencycolumn");

        // The measure unit is added to the key only when quantities are shown, so quantity rows
        // for different units are not merged.
        if (queryParam.getFilter().getBoolean("showqty")) {
            groupbys.add("measureunit");
        }// 分组字段
        // The pipeline below signs each period balance by its dc, reduces each group to the signed
        // endlocal of its last period using maxP, sums everything into one signed endlocal, and
        // tags the result with rowtype 5 so the join further down can match it.
        // 期末调整数据集
        DataSet periodBalSet = detailDS.filter("rowtype=4").updateField("endlocal", "case when dc=-1 then -1*endlocal else endlocal end")
                .groupBy(groupbys.toArray(new String[0])).maxP("period", "endlocal")
                .finish().select(new String[] { "endlocal" }).groupBy().sum("endlocal").finish().addField("5", "rowtype");
        // The original column layout is captured first, because gainSumSetHelper must project
        // the result back into exactly this order for the union.
        Field[] oldFields = detailDS.getRowMeta().getFields();// 数据处理前的字段信息
        String[] groupBy = {"rowtype"};

        // Sums of the SUMBY columns, grouped by rowtype.
        DataSet sumSet = MulOrgQPRpt.gainSumSet(detailDS, groupBy, SUMBY); // 获取借方,贷方,数量部分的合计值
        // Only the rowtype 4 sums are kept and relabelled as rowtype 5. The left join then
        // attaches the signed endlocal, and dc is derived from its sign; for example, -120
        // gives dc '-1'.
        sumSet = sumSet.filter("rowtype=4").removeFields("rowtype").addField("5", "rowtype").leftJoin(periodBalSet)
            .on("rowtype", "rowtype").select(SUMBY, new String[] { "rowtype", "endlocal" }).finish()
            .addField("case when endlocal>0 then '1' when endlocal=0 then '0' else '-1' end", "dc").addField("'5'", "desc");

        // currLocal is unboxed to long here.
        return gainSumSetHelper(sumSet, oldFields, currLocal);
    }

    /**
     * Returns the first element of each tuple in the JSON list found under the custom parameter
     * ComAssistEntityListStr, keeping their order.
     */
    private List<String> getComassistFields(ReportQueryParam queryParam) {
        // 辅助核算字段集合
        List<String> comAssistList = new ArrayList<>(8);
        // 普通辅助核算项对象
        String comAssistValsListStr = (String) queryParam.getCustomParam().get("ComAssistEntityListStr");
        // When the parameter is absent, the result is an empty list rather than null.
        if (comAssistValsListStr == null) {
            return comAssistList;
        }
        // Each entry is expected to be a list whose element 0 is a String; anything else fails on
        // the cast.
        List<List<Object>> comAssistEntityList = (List<List<Object>>) SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
        if (!comAssistEntityList.isEmpty()) {
            for (int i = 0; i < comAssistEntityList.size(); i++) {
                List<Object> tuplMap = comAssistEntityList.get(i);
                comAssistList.add((String) tuplMap.get(0));
            }
        }
        return comAssistList;
    }

    /**
     * 汇总数据集合合并处理方法
     *
     * @param ds        数据集
     * @param oldFields 原有字段集合
     * @param currLocal 核算组织本位币
     * @return 返回汇总数据集
     */
    private DataSet gainSumSetHelper(DataSet ds, Field[] oldFields, long currLocal) {
        // Each select expression is built by walking the old layout, so the output columns follow
        // the detail dataset's order and names.
        List<String> list = new ArrayList<>();
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> newCols = new ArrayList<>(fields.length);
        for (Field field : fields) {
            newCols.add(field.getName().toLowerCase());
        }
        // Columns that the sum set already has are passed through by name; any other column gets a
        // typed constant so its type still matches the detail dataset.
        for (Field field : oldFields) {
            String name = field.getName().toLowerCase();
            if (newCols.contains(name)) {
                // endlocal is projected as its absolute value, which leaves the sign in dc. For
                // example, -120 becomes 120.
                if (name.equals("endlocal")) {
                    name = "case when endlocal<0 then -1*endlocal else endlocal end as endlocal";
                }
                list.add(name);
            } else {
                DataType dataType = field.getDataType();
                if (dataType instanceof LongType) {
                    // basecurrency is filled with the organisation's base currency instead of 0
                    // whether the column is long or integer, so the total row still shows a
                    // currency.
                    if ("basecurrency".equals(name)) {
                        list.add(currLocal + " " + name);
                    } else {
                        list.add("0L" + " " + name);
                    }
                } else if (dataType instanceof IntegerType) {
                    if ("basecurrency".equals(name)) {
                        list.add(currLocal + " " + name);
                    } else {
                        list.add("0" + " " + name);
                    }
                } else if (dataType instanceof BigDecimalType) {
                    list.add("0.0" + " " + name);
                } else if (dataType instanceof StringType) {
                    list.add("''" + " " + name);
                } else if (dataType instanceof BooleanType) {
                    list.add("false" + " " + name);
                } else if (dataType instanceof TimestampType) {
                    // A column whose type matches none of these branches gets no expression, so it
                    // is absent from the selected result.
                    list.add("null" + " " + name);
                }
            }
        }
        ds = ds.select(list.toArray(new String[0]));
        return ds;
    }
}
