/*
 * Builds intercompany notice report datasets for account notices and cash-flow notices by joining
 * each notice to the voucher entry it refers to. The public entry points only choose the select
 * list. The shared method filters notices by org, main book type, booking date range, currency,
 * notice type, check status and header filters. It caps the row count, loads the referenced
 * vouchers, joins and sorts by send or receive org, and appends a total row marked ROWTYPE 2 after
 * the detail rows marked ROWTYPE 1. noticeMap and vchMap translate header filter keys into notice
 * and voucher field paths.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.notice.NoticeReportSizeCheckHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * @Description 通知单和凭证的连接查询
 */
public class NoticeRptQueryUtils {
    private NoticeRptQueryUtils() {
    }

    /**
     * Notice check type meaning a local-currency check; any other value is treated as an
     * original-currency check.
     */
    private static final String LOCAL_CHECK = "1"; // 是本币核对

    /**
     * Account notice fields without currency and amount; getACNoticeAndVoucherJoinDataSet appends
     * those according to the check type.
     */
    private static final String ACNOTICE_SELECTED_FIELDS =
        "id, org, voucher, sendorg, receiveorg, bookeddate, billno, account, assgrp, entrydc, creator, checkstatus, voucherentry";

    /**
     * Cash-flow notice fields, with maincfitem renamed to cashflowitem so the join can select it
     * under that name.
     */
    private static final String CFNOTICE_SELECTED_FILEDS =
        "id, org, voucher, sendorg, receiveorg, bookeddate, billno, maincfitem cashflowitem, currency, entrydc, creator, checkstatus, voucherentry, amount";

    /**
     * Voucher fields are aliased to the names used in the join select; entries.id is the key
     * matched against the notice's voucherentry.
     */
    private static final String  VOUCHER_SELECTED_FIELDS =
            "id voucherid, period, billno voucherno, vouchertype, entries.id, entries.edescription descprition";

    private static final String JOIN_FIELDS =
            "id,voucherid,receiveorg,sendorg,descprition,billno,period,voucherno,vouchertype,currency,entrydc,amount,creator,checkstatus,bookeddate";

    /**
     * For a local-currency check, localcur and locamount are read under the aliases currency and
     * amount, so the join, sort and total steps work the same for both check types.
     */
    protected static DataSet getACNoticeAndVoucherJoinDataSet(NoticeRptQueryParam noticeRptQueryParam) {
        if (LOCAL_CHECK.equals(noticeRptQueryParam.getNoticeCheckType())) {
            return getNoticeAndVoucherJoinDataSet(noticeRptQueryParam, ACNOTICE_SELECTED_FIELDS.concat(", localcur currency, locamount amount"));
        }
        return getNoticeAndVoucherJoinDataSet(noticeRptQueryParam, ACNOTICE_SELECTED_FIELDS.concat(", currency, amount"));

    }

    protected static DataSet getCFNoticeAndVoucherJoinDataSet(NoticeRptQueryParam noticeRptQueryParam) {
        return getNoticeAndVoucherJoinDataSet(noticeRptQueryParam, CFNOTICE_SELECTED_FILEDS);
    }

    private static DataSet getNoticeAndVoucherJoinDataSet(NoticeRptQueryParam noticeRptQueryParam, String selectFields) {
        String type = noticeRptQueryParam.getType();
        List<Long> opOrgIds = noticeRptQueryParam.getOpOrgIds();
        List<FilterItemInfo> tableHeadFilters = noticeRptQueryParam.getTableHeadFilters();
        QFBuilder noticeFilters = new QFBuilder();
        List<QFilter> vchFilterList = new ArrayList<>(tableHeadFilters.size() + 10);
        if (CollectionUtils.isNotEmpty(opOrgIds)) {
            noticeFilters.add("peerorg.id", "in", opOrgIds);
        }
        // 校验状态
        String checkStatus = noticeRptQueryParam.getCheckStatus();
        // Only 0 and 1 filter on check status; any other value, such as empty, keeps notices in
        // both states.
        if ("0".equals(checkStatus) || "1".equals(checkStatus)) {
            noticeFilters.add("checkstatus", "=", checkStatus);
        }
        Boolean includeCheckOutNotices = noticeRptQueryParam.getIncludeCheckOutNotices();
        // Checked-out notices are excluded unless the param asks to include them.
        if (!includeCheckOutNotices) {
            noticeFilters.add("checkout", "=", "0");
        }
        // 币别字段根据本币核对还是原币核对来
        // 本币核对:有本币字段
        String currencyField = noticeRptQueryParam.getNoticeCheckType().equals("0") ? "currency.id" : "localcur.id";
        noticeFilters.add("booktype", "=", AccSysUtil.getMainBookTypeId());
        noticeFilters.add("org_id", "=", noticeRptQueryParam.getOrgId());
        noticeFilters.add("bookeddate", ">=", noticeRptQueryParam.getStartDate());
        noticeFilters.add("bookeddate", "<=", noticeRptQueryParam.getEndDate());
        noticeFilters.add(currencyField, "=", noticeRptQueryParam.getCurrencyId());
        noticeFilters.add("noticetype", "=", type);
        // 根据动态输入过滤条件
        String currentFormId = noticeRptQueryParam.getFormId();
        // Header filters are translated through noticeMap for the two notice forms; any other form
        // id adds no header filter here.
        noticeFilters.add(getHeadFilters(tableHeadFilters, currentFormId));
        // 凭证表头过滤对象
        vchFilterList.addAll(getHeadFilters(tableHeadFilters, "gl_voucher"));
        // 查询通知单数据
        DataSet noticeDs = queryNoticeDs(noticeRptQueryParam, currentFormId, selectFields, noticeFilters.toArray());

        Set<Long> voucherSet = new HashSet<>();
        // Voucher ids are collected from a copy so that noticeDs itself is still available for the
        // join below.
        DataSet copy = noticeDs.copy();
        copy.forEach(row -> {
            voucherSet.add(row.getLong("voucher"));
        });
        // Vouchers are restricted to those referenced by the selected notices, on top of the
        // voucher header filters.
        vchFilterList.add(new QFilter("id", "in", voucherSet));
        DataSet voucherDs = VoucherQueryUtils.queryDataSet(VOUCHER_SELECTED_FIELDS,
                vchFilterList.toArray(new QFilter[0]), null, -1);
        String joinFields = "";
        // 不同单据配置分体不同, 所以使用dataset添加rowType以区分总合计与行合计一起展示 1-行类型
        if (currentFormId.equals("gl_acnotice")) {
            joinFields = "id,voucherid,receiveorg,sendorg,descprition,billno,period,voucherno,vouchertype," +
                    "currency,entrydc,amount,creator,checkstatus,bookeddate,account,assgrp";
        } else if (currentFormId.equals("gl_cfnotice")) {
            joinFields = "id,voucherid,receiveorg,sendorg,descprition,billno,period,voucherno,vouchertype," +
                    "currency,entrydc,amount,creator,checkstatus,bookeddate,cashflowitem";
        }
        String paramSortInfo = noticeRptQueryParam.getSortInfo();
        String[] sortInfo;
        // With no sort given, type "1" sorts by receiveorg and then bookeddate, and other types by
        // sendorg and then bookeddate, all descending. A given sort on the same side's fields
        // (receive for type "1", send otherwise) is replaced by the org sort alone. Any other sort
        // has the opposite side's prefix stripped, so type "1" with "sendbillno desc" becomes
        // {"receiveorg desc", "billno desc"}.
        if (StringUtils.isEmpty(paramSortInfo)) {
            sortInfo = type.equals("1") ? new String[] {"receiveorg desc", "bookeddate desc"} :
                    new String[] {"sendorg desc", "bookeddate desc"};
        } else {
            sortInfo = type.equals("1") ? (paramSortInfo.contains("receive") ? new String[] {"receiveorg desc"} :
                    new String[] {"receiveorg desc", paramSortInfo.replace("send", "")}) :
                    (paramSortInfo.contains("send") ? new String[] {"sendorg desc"} : new String[] {"sendorg desc", paramSortInfo.replace("receive", "")});
        }

        // Each notice is matched to its voucher entry through voucherentry = entries.id, distinct
        // drops duplicate joined rows, and the constant ROWTYPE 1 marks detail rows.
        DataSet datas = noticeDs.join(voucherDs).on("voucherentry", "entries.id")
                .select(joinFields.split(",")).finish().distinct()
                .addField("1", "ROWTYPE")
                .orderBy(sortInfo);

        // The total is null only when datas is null; otherwise the total row is unioned onto the
        // detail rows.
        DataSet total = createEmptyTotalDataSet(datas, noticeRptQueryParam);
        if (Objects.isNull(total)) {
            return datas;
        }
        return datas.union(total);
    }

    /**
     * Queries one row more than the configured limit so that overflow can be detected. When more
     * than the limit comes back, the over-size state is recorded for the form, param and type, and
     * the data is trimmed to the limit. For example, a limit of 1000 queries 1001 rows, and 1001
     * returned rows are flagged and cut to 1000.
     */
    private static DataSet queryNoticeDs(NoticeRptQueryParam noticeRptQueryParam, String currentFormId, String selectFields, QFilter[] noticeFilters) {

        // 查询限制满足 maxNoticeSize + 1, 如果超过了 移除最后的一条数据
        int maxNoticeSize = BillParamService.capacityLimitByNoticeCheckForm();
        DataSet noticeDs = QueryServiceHelper.queryDataSet("NoticeRptQueryUtils.noticeDs", currentFormId, selectFields,
            noticeFilters, "", maxNoticeSize + 1);
        // Counting runs on a copy keyed by the first field, so noticeDs can still be read
        // afterwards.
        int actualSize = (int) noticeDs.copy().count(noticeDs.getRowMeta().getFields()[0].getName(), false);

        if (actualSize > maxNoticeSize) {
            NoticeReportSizeCheckHelper.get().setOverSize(noticeRptQueryParam.getFormId(), noticeRptQueryParam.getParam(),
                    noticeRptQueryParam.getType());
            noticeDs = noticeDs.limit(0, maxNoticeSize);
        }
        return noticeDs;
    }

    /**
     * Builds a single total row with the same row meta as datas, so it can be unioned with the
     * detail rows.
     */
    private static DataSet createEmptyTotalDataSet(DataSet datas, NoticeRptQueryParam noticeRptQueryParam) {
        if (null == datas) {
            return null;
        }
        // The copy is only used for the emptiness check, and try-with-resources closes it.
        try (DataSet tempDatas = datas.copy()) {
            RowMeta rowMeta = datas.getRowMeta();
            String[] fields = rowMeta.getFieldNames();
            // With no detail rows, the total row is built by hand: 合计 description, zero amount,
            // the filter currency, ROWTYPE 2 and null everywhere else.
            if (tempDatas.isEmpty()) {
                Algo algo = Algo.create(NoticeRptQueryUtils.class.getName());
                DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i];
                    if ("DESCPRITION".equalsIgnoreCase(field)) {
                        row[i] = ResManager.loadKDString("合计", "NoticeRptQueryUtils_0", "fi-gl-report", new Object[0]);
                    } else if ("AMOUNT".equalsIgnoreCase(field)) {
                        row[i] = BigDecimal.ZERO;
                    } else if ("CURRENCY".equalsIgnoreCase(field)) {
                        row[i] = noticeRptQueryParam.getCurrencyId();
                    } else if ("ROWTYPE".equalsIgnoreCase(field)) {
                        row[i] = "2";
                    } else {
                        row[i] = null;
                    }
                }
                dataSetBuilder.append(row);
                return dataSetBuilder.build();
            } else {
                // Every field except amount, descprition, rowtype and currency is added back as
                // null, so the final select(fields) restores the exact column layout of datas.
                List<String> nullFields = Stream.of(fields).collect(Collectors.toList());
                nullFields.remove("amount");
                nullFields.remove("descprition");
                nullFields.remove("ROWTYPE");
                nullFields.remove("currency");
                // Rows whose ENTRYDC is '-1' or 'o' count negatively: amounts 100 with direction 1
                // and 30 with direction -1 give a FORWARDAMOUNT sum of 70.
                datas = datas.copy().select(
                    "case when ENTRYDC == '-1' or ENTRYDC == 'o' then AMOUNT * -1 else AMOUNT end as FORWARDAMOUNT");
                // groupBy with no keys produces one row, and its AMOUNT column holds the signed
                // FORWARDAMOUNT sum. The description is added as a quoted literal, and the
                // currency id is added as a string.
                return datas.groupBy().sum("FORWARDAMOUNT", "AMOUNT").finish()
                    .addNullField(nullFields.toArray(new String[0])).addField(
                        ResManager.loadKDString("'合计'", "NoticeRptQueryUtils_1", "fi-gl-report", new Object[0]),
                        "DESCPRITION")
                    .addField(noticeRptQueryParam.getCurrencyId().toString(), "CURRENCY").addField("2", "ROWTYPE")
                    .select(fields);
            }
        }
    }

    /**
     * Maps header filter keys to notice field paths and value types; each send and receive pair
     * points to the same notice field.
     */
    private static final Map<String, Tuple<String, Class<?>>> noticeMap = new HashMap<>();

    /**
     * Maps header filter keys to voucher field paths and value types, again with send and receive
     * sharing each field.
     */
    private static final Map<String, Tuple<String, Class<?>>> vchMap = new HashMap<>();

    static {
        noticeMap.put("receiveorg", Tuple.create("receiveorg.name", String.class));
        noticeMap.put("sendorg", Tuple.create("sendorg.name", String.class));
        noticeMap.put("sendamount", Tuple.create("amount", BigDecimal.class));
        noticeMap.put("receiveamount", Tuple.create("amount", BigDecimal.class));
        noticeMap.put("sendbillno", Tuple.create("billno", String.class));
        noticeMap.put("receivebillno", Tuple.create("billno", String.class));
        noticeMap.put("sendcreator", Tuple.create("creator.name", String.class));
        noticeMap.put("receivecreator", Tuple.create("creator.name", String.class));
        noticeMap.put("sendaccount", Tuple.create("account.number", String.class));
        noticeMap.put("receiveaccount", Tuple.create("account.number", String.class));
        noticeMap.put("sendcashflowitem", Tuple.create("maincfitem.name", String.class));
        noticeMap.put("receivecashflowitem", Tuple.create("maincfitem.name", String.class));
        noticeMap.put("senddc", Tuple.create("entrydc", String.class));
        noticeMap.put("receivedc", Tuple.create("entrydc", String.class));
        noticeMap.put("sendassgrp", Tuple.create("assgrp", String.class));
        noticeMap.put("receiveassgrp", Tuple.create("assgrp", String.class));

        vchMap.put("sendperiod", Tuple.create("period.name", String.class));
        vchMap.put("receiveperiod", Tuple.create("period.name", String.class));
        vchMap.put("senddesc", Tuple.create("entries.edescription", String.class));
        vchMap.put("receivedesc", Tuple.create("entries.edescription", String.class));
        vchMap.put("sendvoucherno", Tuple.create("billno", String.class));
        vchMap.put("receivevoucherno", Tuple.create("billno", String.class));
        vchMap.put("sendvouchertype", Tuple.create("vouchertype.name", String.class));
        vchMap.put("receivevouchertype", Tuple.create("vouchertype.name", String.class));
    }

    /**
     * 根据表单找到对应的过滤条件
     */
    private static List<QFilter> getHeadFilters(List<FilterItemInfo> tableHeadFilters, String formId) {
        // Selects the key map by form id: both notice forms use noticeMap, gl_voucher uses vchMap,
        // and any other form gets an empty list.
        switch (formId) {
            case "gl_acnotice":
            case "gl_cfnotice":
                return ReportUtils.tableHeadFilter2QFilters(tableHeadFilters, noticeMap);
            case "gl_voucher":
                return ReportUtils.tableHeadFilter2QFilters(tableHeadFilters, vchMap);
            default:
                return Collections.emptyList();
        }
    }

}
