/*
 * Builds the detail rows of a reciprocal aging report. Simulated write-off detail is filtered by
 * assist values and local currency, each row gets a day count against the cutoff date, and that
 * count places it in an overdue or not-yet-due age bucket. query drives the work: it calls
 * queryReciprocalBal (which calls caculateDueDays), then queryRecord, then adds bucket subtotal
 * rows and currency total rows, tagging detail, subtotal and total rows with rowtype 4, 5 and 6.
 * The range maps, assistVOMap, qParam and the common assist group are superclass members shared by
 * all steps. getColumns hides or shows columns to match the same currency and organization
 * options.
 */
package kd.fi.gl.report.reci;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.report.AgingScheduleRightPlugin;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.DateUtils;

public class ReciprocalAgingDetailQueryRpt extends AgingScheduleRightPlugin {

    private static final String REGION = "region";

    private static final String AGESORT = "agesort";

    private static final String CURRENCYFIELD = "currencyfor";

    private static final String CURRENCYLOCAL = "currencylocal";

    private static final String AMOUNTBALFOR = "amountbalfor";

    private static final String COLKEY_ORG = "orgname";

    private static final String AMOUNTBAL = "amountbal";

    private static final String COLKEY_BIZDATE = "bizDate";

    /**
     * Day count between each row's date and the cutoff, added in caculateDueDays; a value above
     * zero is treated as overdue, zero or below as not yet due.
     */
    private static final String COLKEY_DIFFDAY = "diffday";

    private static final String COLKEY_AMOUNTBAL = "amountbal";

    private static final String COLKEY_AMOUNTBALFOR = "amountbalfor";

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        // When the account filter item is present, the chosen account collection is replaced by a
        // fresh query of account views by id, giving init their ids, master ids and long numbers.
        DynamicObjectCollection accts = filterInfo.getDynamicObjectCollection("account");
        FilterItemInfo accountFilter = filterInfo.getFilterItem("accountFilter");
        if (Objects.nonNull(accountFilter)) {
            QFilter filter = new QFilter("id", "in", accountFilter.getValue());
            accts = QueryServiceHelper.query("bd_accountview", "id,masterid,longnumber", filter.toArray(), null);
        }
        FilterItemInfo info =  filterInfo.getFilterItem("agingrange");
        // Aging ranges arrive keyed by the strings "true" for overdue and "false" for not yet due;
        // each holds JSON objects with item1 and item2, read later by queryRecord.
        Map<String, JSONArray> agingRangeMap = (Map<String, JSONArray>) info.getValue();
        // Runs before queryReciprocalBal, whose filters and bucket columns read superclass members
        // such as qParam, assistVOMap and the range maps.
        this.init(param, accts, "gl_rpt_agingschedule");
        DataSet dsRcpBal = queryReciprocalBal(filterInfo);
        // Keeps only rows whose local currency equals the selected one; the id is concatenated
        // straight into the filter expression.
        dsRcpBal = dsRcpBal.filter("currencylocal = "+filterInfo.getLong("currencylocal"));
        dsRcpBal = queryRecord(dsRcpBal, agingRangeMap, filterInfo);
        // Detail rows have no voucher number or period, so both are added as nulls. bookeddate is
        // copied to bookeddate1 and then dropped, so detail rows use the same column name as the
        // subtotal and total rows.
        DataSet record = dsRcpBal.addNullField(new String[] {"vouchernumber", "period"}).addField("bookeddate",
            "bookeddate1");
        record = record.removeFields(new String[] {"bookeddate"});
        // Subtotals are computed from a copy so that record can still be used in the union below.
        DataSet subTotalSet = subTotalDataset(record.copy());
        List<String> orderField = new ArrayList<>(4);
        Set<String> recordFields = DataSetUtils.getFieldNamesSet(record);
        // Collects, in group order, the common assist id columns that actually exist in the
        // record, for use as extra sort keys.
        commonAssistGroup.getFields().forEach(x -> {
            String field = CommonAssistUtil.comassistFieldAppendId(x.getKey());
            if (recordFields.contains(field)) {
                orderField.add(field);
            }
        });
        // Subtotal rows share currencyfor, agesort and region with the detail rows they sum, and
        // those are the first sort keys here; the assist id columns found above are passed as a
        // further ordering.
        orderField.addAll(0, Arrays.asList(CURRENCYFIELD, AGESORT, "age desc"));
        record = record.union(subTotalSet).orderBy(orderField.toArray(new String[0]));

        // Totals are summed from a copy of the unioned set. totalDataset drops rows with a null
        // voucherid, which removes the subtotal rows so their amounts are not counted twice.
        DataSet totalSet = totalDataset(record.copy());
        record = record.union(totalSet);
        Field[] fields = record.getRowMeta().getFields();
        // flexorgid comes from orgname only when that column exists and the organization option is
        // on. Otherwise the first selected organization id is written into every row as a constant
        // expression.
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals(COLKEY_ORG));
        if (isShowOrgField && qParam.isShowOrg()) {
            record = record.addField(COLKEY_ORG, "flexorgid");
        } else {
            record = record.addField(String.valueOf(qParam.getOrgs().get(0)), "flexorgid");

        }
        return record;
    }

    @Override
    protected DataSet queryReciprocalBal(FilterInfo filterInfo) {
        // Schemes built from the filter are passed to the simulated write-off, and its detail rows
        // are the open balances aged here.
        List<ReciprocalScheme> schemes = buildReciprocalScheme(filterInfo);
        DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOffDetail(schemes);
        Set<String> dsFields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // The issubtotal item is cast straight to Boolean, so it must be present and hold a
        // boolean.
        boolean isSubtotal = (Boolean)filterInfo.getFilterItem("issubtotal").getValue();
        // 辅助项及核算维度过滤
        StringBuilder filter = fileterDataSet(dsFields, isSubtotal);
        // An empty expression means no assist column applies, and the data set is left unfiltered.
        if (filter.length() > 0) {
            ds = ds.filter(filter.toString());
        }
        return caculateDueDays(filterInfo, ds);
    }

    /**
     * Adds diffday and then amount columns split by it: unduetotal takes the amount when diffday
     * is zero or less, overduetotal when it is above zero, plus one column per configured range.
     * For example, diffday 10 puts the amount in overduetotal and in any overdue range covering
     * 10, such as 1 to 30, while diffday 0 goes to unduetotal.
     */
    private DataSet caculateDueDays(FilterInfo filterInfo, DataSet ds) {
        Boolean bShowByExpireDate = filterInfo.getBoolean("showbyexpiredate");
        Date expireDate = filterInfo.getDate("expiredate");
        Calendar calendar = Calendar.getInstance();
        // Hour, minute and second are cleared so the cutoff sits at the start of its day and the
        // time of day does not shift the day count.
        calendar.setTime(expireDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        expireDate = calendar.getTime();

        // With showbyexpiredate on, aging counts from each row's expiredate; otherwise it counts
        // from bizDate.
        String caulField = bShowByExpireDate ? "expiredate" : COLKEY_BIZDATE;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        InteTimeZone inteTimeZone = InteTimeZone.getSysTimeZone();
        sdf.setTimeZone(inteTimeZone.getTimeZone());
        // The cutoff is formatted in the system time zone, and that zone's time area is passed to
        // both to_date calls, so the cutoff and the row date are read in the same zone; to_char
        // first cuts the row date to its day.
        String strDate = sdf.format(expireDate);

        String colVal =
                String.format("datedif(to_date(to_char(%s,'yyyy-MM-dd'),'yyyy-MM-dd','%s'),to_date('%s','yyyy-MM-dd','%s'),'D')", caulField, inteTimeZone.getTimeArea(),
                        strDate, inteTimeZone.getTimeArea());
        DataSet dsRst = ds.addField(colVal, COLKEY_DIFFDAY);
        // In synchronized currency mode only the local amountbal is aged. Otherwise amountbalfor
        // is the main amount, and amountbal gets a parallel set of columns with the suffix local.
        String amountField = qParam.isSynCurrency() ? AMOUNTBAL : AMOUNTBALFOR;
        if (qParam.isSynCurrency()) {
            dsRst =
                    dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY, amountField), "unduetotal");
            dsRst =
                    dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY, amountField), "overduetotal");
            dsRst = addOverDueColumns(dsRst, amountField, "");
            dsRst = addUnDueColumns(dsRst, amountField, "");
            dsRst =
                    dsRst.addField(String.format("%s+%s", "unduetotal", "overduetotal"), "baltotal");
            // Rows whose undue and overdue totals are both zero are dropped.
            return dsRst.filter(
                    String.format("%s!=0 or %s!=0", "unduetotal", "overduetotal"));
        } else {
            dsRst =
                    dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY, AMOUNTBALFOR), "unduetotal");
            dsRst =
                    dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY, AMOUNTBALFOR), "overduetotal");
            dsRst =
                    dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY, AMOUNTBAL), "unduetotallocal");
            dsRst =
                    dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY, AMOUNTBAL), "overduetotallocal");
            String colKey = "local";
            dsRst = addOverDueColumns(dsRst, amountField, "");
            dsRst = addOverDueColumns(dsRst, COLKEY_AMOUNTBAL, colKey);
            dsRst = addUnDueColumns(dsRst, amountField, "");
            dsRst = addUnDueColumns(dsRst, COLKEY_AMOUNTBAL, colKey);
            dsRst =
                    dsRst.addField(String.format("%s+%s", "unduetotal", "overduetotal"), "baltotal");
            dsRst =
                    dsRst.addField(String.format("%s+%s", "unduetotallocal", "overduetotallocal"), "localbaltotal");
            // A row stays if any one of the four foreign or local totals is non-zero.
            return dsRst.filter(
                    String.format("%s!=0 or %s!=0 or %s!=0 or %s!=0", "unduetotal", "overduetotal", "unduetotallocal", "overduetotallocal"));
        }
    }

    /**
     * Adds one column per not-yet-due range in unDueRangeMap, named by the map key plus colKey.
     * item1 is the upper bound and item2 the lower, both inclusive, and an item2 of 0 removes the
     * lower bound. For example, (0, -30) takes amounts with diffday from -30 to 0, and (-31, 0)
     * takes every diffday at or below -31.
     */
    private DataSet addUnDueColumns(DataSet dsRst, String amountField, String colKey) {
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : unDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            // A null range is skipped, so that key gets no column at all.
            if (range == null) {
                continue;
            }
            if (range.item2 == 0) {
                dsRst = dsRst.addField(String.format("case when diffday<=%s then %s else 0 end", range.item1, amountField), colName + colKey);
            } else {
                dsRst =
                        dsRst.addField(String.format("case when diffday<=%s and diffday>=%s then %s else 0 end", range.item1, range.item2, amountField),
                                colName + colKey);
            }
        }
        return dsRst;
    }

    /**
     * Adds one column per overdue range in overDueRangeMap, named by the map key plus colKey.
     * item1 is the lower bound and item2 the upper, both inclusive, and an item2 of 0 leaves the
     * range open upward. For example, (31, 60) covers diffday 31 to 60, and (91, 0) covers every
     * diffday from 91.
     */
    private DataSet addOverDueColumns(DataSet dsRst, String amountField, String colKey) {
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : overDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null) {
                continue;
            }
            if (range.item2 == 0) {
                dsRst = dsRst.addField(String.format("case when diffday>=%s then %s else 0 end", range.item1, amountField), colName + colKey);
            } else {
                dsRst =
                        dsRst.addField(String.format("case when diffday>=%s and diffday<=%s then %s else 0 end", range.item1, range.item2, amountField),
                                colName + colKey);
            }
        }
        return dsRst;
    }

    /**
     * Builds a filter with one term for each assistVOMap entry whose column exists in the data: an
     * in list when values were chosen, otherwise a zero test. With issubtotal the terms join with
     * or and the zero test is != 0; otherwise they join with and and the test is = 0. For example,
     * values 5 and 7 for one key and none for another give k1 in (5,7) and k2 = 0.
     */
    protected StringBuilder fileterDataSet(Set<String> dsFields, boolean issubtotal) {
        StringBuilder filter = new StringBuilder();
        for (Map.Entry<String, AssistVO> entry : assistVOMap.entrySet()) {
            String key = entry.getKey();

            if(dsFields.contains(key)) {
                Set<Long> assValue = assistVOMap.get(key).getAssValue();
                // The separator is added only once a term already exists, so the expression never
                // starts with or or and.
                if (filter.length() > 0) {
                    String LogicalSymbol = issubtotal ? " or " : " and ";
                    filter.append(LogicalSymbol);
                }
                if (dsFields.contains(key) && assValue.size() > 0) {
                    filter.append(key).append(" in (").append(String.join(",", assValue.stream().map(String::valueOf).collect(Collectors.toSet()))).append(")");
                }else{
                    String appendType= issubtotal ? " != 0 " : " = 0 " ;
                    filter.append(key).append(appendType);
                }
            }
        }
        return filter;
    }

    /**
     * Renames expiredate to deadlinedate and diffday to age, and keeps only rows that fall inside
     * some configured range. It then adds agesort (the range's item1) and region (a label such as
     * '31-60') as CASE expressions and tags the rows with rowtype 4. Overdue ranges come from the
     * "true" entry and not-yet-due ranges from "false"; both feed the same two CASE expressions
     * and the same filter.
     */
    private DataSet queryRecord(DataSet dt, Map<String, JSONArray> agingRangeMap, FilterInfo filterInfo) {
        Set<String> fieldNamesSet = DataSetUtils.getFieldNamesSet(dt);
        dt = dt.select(CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet,
            "id,bizdate,voucherid,description,assgrp,currencyfor,currencylocal,expiredate deadlinedate,amountbalfor,amountbal, diffday age,biznum,accountid,orgname,bookeddate"));
        // The column list ends in case, so the WHEN clauses appended below complete the agesort
        // expression; the region expression follows it as a second column.
        StringBuilder agesortCaseWhen= new StringBuilder(
                "id,bizdate,voucherid,description,assgrp,currencyfor,currencylocal,deadlinedate,amountbalfor,amountbal,age,biznum,accountid,orgname,bookeddate, case");
        StringBuilder regionCaseWhen = new StringBuilder(", case");
        JSONArray list = agingRangeMap.get("true");
        List<Tuple<Integer, Integer>> overDueRangeDays = getRangeDays(list, filterInfo, true);
        StringBuilder filterStr = new StringBuilder();
        buildCaseWhen(list, overDueRangeDays, agesortCaseWhen, false, true);
        buildCaseWhen(list, overDueRangeDays, regionCaseWhen, true, true);
        buildFilter(overDueRangeDays, filterStr, true);
        list = agingRangeMap.get("false");
        List<Tuple<Integer, Integer>> unDueRangeDays = getRangeDays(list, filterInfo, false);
        buildCaseWhen(list, unDueRangeDays, agesortCaseWhen, false, false);
        buildCaseWhen(list, unDueRangeDays, regionCaseWhen, true, false);
        buildFilter(unDueRangeDays, filterStr, false);
        agesortCaseWhen.append(" end as agesort ");
        regionCaseWhen.append(" end as region ");
        // Each range term starts with " or", so the first three characters are cut off. With no
        // ranges the string is empty and no filter is applied.
        if (filterStr.length() > 3) {
            dt = dt.filter(filterStr.substring(3));
        }
        String sb = agesortCaseWhen.append(regionCaseWhen).toString();
        // The common assist fields are added again because the selection above replaced the column
        // list.
        dt = dt.select(CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet, sb));
        dt = dt.addField("4", "rowtype");
        return dt;
    }


    /**
     * Turns one JSON range list into day bounds, in the same order as the list. Unit "0" takes
     * item1 and item2 as days. Unit "2" treats them as years and converts them through DateUtils
     * relative to the cutoff. Any other unit, or an empty list, gives an empty result. For
     * not-yet-due lists, tag -1 flips the signs so the year arithmetic uses positive counts, and
     * the results are flipped back to negative days.
     */
    private static List<Tuple<Integer, Integer>>  getRangeDays(JSONArray list, FilterInfo filterInfo, boolean isOverDue) {
        List<Tuple<Integer, Integer>> rangeDays = new ArrayList<>(8);
        Date expiredate = filterInfo.getDate("expiredate");
        String agingUnit = filterInfo.getString("agingunit");
        int startNum = isOverDue ? 1 : 0;
        int tag = isOverDue ? 1 :-1;
        if (list != null && list.size() > 0 && agingUnit.equals("2")) {
            // 按年：将年区间换算为相对截止日期的天数区间
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                Integer rangeStart = jsonObject.getInteger("item1")*tag;
                Integer rangeEnd = jsonObject.getInteger("item2")*tag;
                // A range that starts at the first day (1 for overdue, 0 for not yet due) keeps
                // that start and converts only its end.
                if (rangeStart == startNum) {
                   int endDay;
                   if(isOverDue) {
                       endDay = (int)DateUtils.yearsAgoDays(expiredate, rangeEnd);
                   }else{
                       endDay = (int)DateUtils.yearsAfterDays(expiredate, rangeEnd);
                   }
                    rangeDays.add(new Tuple<>(startNum, endDay*tag));
                } else if (rangeEnd == 0) {
                    int rangeStartDay;
                    if(isOverDue){
                        rangeStartDay = (int)DateUtils.yearsAgoDays(expiredate, rangeStart-1);
                    }else{
                        rangeStartDay = (int)DateUtils.yearsAfterDays(expiredate, rangeStart-1);
                    }
                    rangeDays.add(new Tuple<>((rangeStartDay + 1)*tag, 0));
                } else {
                    // A closed range starts one day past the day count for rangeStart-1 years, so
                    // it does not share a day with the range that ends there.
                    int rangeStartDay, endDay;
                    if(isOverDue){
                        rangeStartDay = (int)DateUtils.yearsAgoDays(expiredate, rangeStart-1);
                        endDay = (int)DateUtils.yearsAgoDays(expiredate, rangeEnd);
                    }else{
                        rangeStartDay = (int)DateUtils.yearsAfterDays(expiredate, rangeStart-1);
                        endDay = (int)DateUtils.yearsAfterDays(expiredate, rangeEnd);
                    }
                    rangeDays.add(new Tuple<>((rangeStartDay + 1)*tag, endDay*tag));
                }
            }
        } else if (list != null && list.size() > 0 && agingUnit.equals("0")) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = list.getJSONObject(i);
                Integer rangeStart = jsonObject.getInteger("item1");
                Integer rangeEnd = jsonObject.getInteger("item2");
                rangeDays.add(new Tuple<>(rangeStart, rangeEnd));
            }
        }
        return rangeDays;
    }

    /**
     * Appends one WHEN per range and tests age against the rangeDays entry at the same index, so
     * rangeDays needs at least as many entries as list. With isRegion the result is a quoted label
     * item1-item2, or item1- when item2 is 0; otherwise item1 is used as a sort number. For
     * example, overdue item (31, 60) with the same days gives: when age >= 31 and age <= 60 then
     * '31-60'.
     */
    private void buildCaseWhen(JSONArray list, List<Tuple<Integer, Integer>> rangeDays, StringBuilder caseWhen, boolean isRegion, boolean isOverDue) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Object tuple = list.get(i);
                JSONObject obj = JSONObject.class.cast(tuple);
                Integer item1 = obj.getInteger("item1");
                Integer item2 = obj.getInteger("item2");
                String region = item2 != 0 ? (item2 + "") : "";
                region = "'" + item1 + "-" + region + "'";
                region = isRegion ? region : item1.toString();
                Tuple<Integer, Integer> rangeDay = rangeDays.get(i);
                Integer startDay = rangeDay.item1;
                Integer endDay = rangeDay.item2;
                if (isOverDue) {
                    caseWhen.append(" when age >= ").append(startDay);
                    if (endDay != 0) {
                        caseWhen.append(" and age <= ").append(endDay);
                    }
                    caseWhen.append(" then ").append(region);
                } else {
                    caseWhen.append(" when age <= ").append(startDay);
                    if (endDay != 0) {
                        caseWhen.append(" and age >= ").append(endDay);
                    }
                    caseWhen.append(" then ").append(region);
                }
            }
        } else {
            // With no ranges configured, a single catch-all bucket is used: age 1 and up gets
            // label 0- and sort 1, and age 0 and below gets label -0 and sort 0.
            if (isOverDue) {
                caseWhen.append(" when age >= ").append(" 1 ");
                if (isRegion) {
                    caseWhen.append(" then ").append("'0-'");
                } else {
                    caseWhen.append(" then ").append("1");
                }
            } else {
                caseWhen.append(" when age <= ").append(" 0 ");
                if (isRegion) {
                    caseWhen.append(" then ").append("'-0'");
                } else {
                    caseWhen.append(" then ").append(" 0 ");
                }
            }
        }
    }

    /**
     * Appends one bracketed or term per range, using the same bounds as buildCaseWhen, so each row
     * kept by the filter also meets one of the WHEN clauses. An empty range list appends nothing.
     */
    private void buildFilter(List<Tuple<Integer, Integer>> rangeDays, StringBuilder filterStr, boolean isOverDue) {
        for (Tuple<Integer, Integer> rangeDay : rangeDays) {
            Integer item1 = rangeDay.item1;
            Integer item2 = rangeDay.item2;
            if (isOverDue) {
                filterStr.append(" or ( age >= ").append(item1);
                if (item2 != 0) {
                    filterStr.append(" and age <= ").append(item2);
                }
                filterStr.append(" ) ");
            } else {
                filterStr.append(" or ( age <= ").append(item1);
                if (item2 != 0) {
                    filterStr.append(" and age >= ").append(item2);
                }
                filterStr.append(" ) ");
            }
        }
    }

    /**
     * Column order shared by subtotal and total rows. With the four columns appended after it, it
     * lines those rows up with the detail rows for the unions in query.
     */
    private static String[] SELECTARRAY =
        {"id", "bizdate", "voucherid", "description", "assgrp", "currencyfor", "currencylocal", "deadlinedate", "amountbalfor",
            "amountbal", "age", "biznum", "accountid", "orgname", "agesort", "region"};

    /**
     * Groups detail rows by both currencies, agesort, region and the common assist fields and sums
     * both amounts, giving each bucket one subtotal row per currency and assist combination.
     * Columns that only detail rows can fill are set to null, and rowtype is 5.
     */
    private DataSet subTotalDataset(DataSet dataset) {
        Set<String> fieldNamesSet = DataSetUtils.getFieldNamesSet(dataset);
        DataSet sum =
            dataset.select(CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet,
                new String[] {"amountbalfor", "amountbal", CURRENCYFIELD, CURRENCYLOCAL, AGESORT, REGION})).groupBy(
                    CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet,
                        new String[] {CURRENCYFIELD, CURRENCYLOCAL, AGESORT, REGION}).split(",")).sum(AMOUNTBALFOR)
                            .sum(AMOUNTBAL).finish();
        // The format yields an expression that joins the region value to the quoted, localized
        // subtotal label, so region '31-60' gives a description of 31-60 followed by that label.
        DataSet total = sum.addNullField(new String[] {"period", "bizdate", "bookeddate1", "voucherid", "assgrp", "deadlinedate", "vouchernumber",
            "id", "age", "biznum", "accountid", "orgname"}).addField("5", "rowtype").addField(
                String.format(ResManager.loadKDString("%1$s小计%2$s", "ReciprocalAgingDetailQueryRpt_0", "fi-gl-report"), REGION+"+'", "'"), "description");
        List<String> selColums = Arrays
            .stream(CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet, SELECTARRAY).split(",")).collect(Collectors.toList());
        selColums.addAll(Arrays.asList("rowtype", "vouchernumber", "period", "bookeddate1"));
        return total.select(selColums.toArray(new String[0]));
    }

    /**
     * Builds the grand total rows, tagged rowtype 6, from the set that already contains the detail
     * and subtotal rows.
     */
    private DataSet totalDataset(DataSet dataset) {
        DataSet sum;
        // In synchronized currency mode, totals are grouped by local currency alone and the
        // foreign columns are added as nulls. Otherwise there is one row per foreign and local
        // currency pair, carrying both sums.
        if (qParam.isSynCurrency()) {
            sum = dataset.filter("voucherid !=null").select(new String[] {AMOUNTBAL, CURRENCYLOCAL}).groupBy(new String[] {CURRENCYLOCAL}).sum(AMOUNTBAL).finish();
            sum = sum.addNullField(new String[] {CURRENCYFIELD, AMOUNTBALFOR});
        } else {
            sum = dataset.filter("voucherid !=null")
                .select(new String[] {AMOUNTBALFOR, AMOUNTBAL, CURRENCYFIELD, CURRENCYLOCAL}).groupBy(new String[] {CURRENCYFIELD, CURRENCYLOCAL}).sum(AMOUNTBALFOR)
                        .sum(AMOUNTBAL).finish();
        }
        Set<String> fieldNamesSet = DataSetUtils.getFieldNamesSet(dataset);
        // All other columns, agesort and region included, are null, and description is the
        // localized total label as a quoted literal.
        DataSet total = sum.addNullField(CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet,
            new String[] {"period", "bizdate", "bookeddate1", "voucherid", "assgrp", "deadlinedate", "biznum", "vouchernumber", "id", "age", AGESORT,
                REGION, "biznum", "accountid", "orgname"}).split(",")).addField("6", "rowtype")
                        .addField(String.format(ResManager.loadKDString("%1$s合计%2$s", "ReciprocalAgingDetailQueryRpt_1", "fi-gl-report"), "'", "'"), "description");

        List<String> selColums = Arrays
            .stream(CommonAssistUtil.appendRcpComAssistField(true, qParam.getAllEntityOrgs(), qParam.getBookType(), fieldNamesSet, SELECTARRAY).split(",")).collect(Collectors.toList());
        selColums.addAll(Arrays.asList("rowtype", "vouchernumber", "period", "bookeddate1"));
        return total.select(selColums.toArray(new String[0]));

    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        boolean isShowOrg = getQueryParam().getFilter().getBoolean("showorg");
        for (AbstractReportColumn col : columns) {
            ReportColumn rptColumn = (ReportColumn)col;
            if (!COLKEY_ORG.equals(rptColumn.getFieldKey())) {
                continue;
            }
            if (!isShowOrg) {
                rptColumn.setHide(true);
            }
            // Only the first orgname column is handled; the loop stops there.
            break;
        }
        if (qParam.isSynCurrency()) {
            columns.forEach(c -> {
                ReportColumn column = (ReportColumn)c;
                if (AMOUNTBALFOR.equals(((ReportColumn)c).getFieldKey()) || "currencyfor".equals(((ReportColumn)c).getFieldKey())) {
                    column.setHide(true);
                }
                if ("currencylocal".equals(((ReportColumn)c).getFieldKey())) {
                    column.setHide(false);
                }
            });
        }
        // A hidden bigint id column is appended so that each row's id is present as a column
        // without being displayed.
        ReportColumn orgnameColumn = new ReportColumn();
        orgnameColumn.setHide(true);
        orgnameColumn.setFieldKey("id");
        orgnameColumn.setFieldType("bigint");
        columns.add(orgnameColumn);
        CommonAssistUtil.createComAssistColumns(columns, qParam);
        return columns;
    }

}
