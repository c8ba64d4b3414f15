/*
 * Builds the data and column layout of a multi-column ledger report, in which each scheme entry (a
 * ledger account, or an assistant accounting value) gets its own debit or credit amount column.
 * query first calls init, which loads the scheme and fills the shared maps from detail ids to
 * scheme ids and from scheme ids to column keys. It then reads opening and year-to-date balances
 * and posted vouchers, pivots each source into the column keys through buildMultColResult, and
 * unions opening, voucher, period-total and year-to-date rows ordered by period. Later passes hide
 * all-zero columns, fold split opening balances, add subtotal fields for parent accounts and
 * compute a running balance. getColumns reads the same maps, so it only works after query has run
 * init.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AccLongNum;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.common.MulColAccountInfo;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.domain.RptBalanceVo;
import kd.fi.gl.enums.BalDirection;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 多栏账报表插件
 *
 */
public class MultColAccountRptPlugin extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(MultColAccountRptPlugin.class);
    private static final String ORI = "ori"; //原币金额字段后缀
    private static final String ENTRYENTITY = "entryentity";
    private static final String VALUE = "value";
    private static final String FIELDNAME = "fieldname";
    private static final int _2 = 2;
    private static final String ASSISTHG = "assisthg";
    private static final String CREDIT = "credit";
    private static final String DEBIT = "debit";
    private static final String AMOUNTBAL = "amountbal";
    private static final String EDESCRIPTION = "edescription";
    private static final String CURRENCYID = "currencyid";
    private static final String ASSGRP = "assgrp";
    private static final String YEARCREDIT = "yearcredit";
    private static final String YEARDEBIT = "yeardebit";
    private static final String BOOKEDDATE = "bookeddate";
    private static final String BILLNO = "billno";
    private static final String DATATYPE = "datatype";
    private static final String ASSVAL = "assval";
    private static final String ACCOUNT = "account";
    private static final String PERIOD = "period";
    private static final String FOR = "for";
    private static final String LOCAL = "local";
    private static final String CREDITTOTAL = "credittotal";
    private static final String DEBITTOTAL = "debittotal";
    /**
     * Report scheme loaded in init; its entryentity rows define the columns, and its currency,
     * account, type and fieldname values drive every query.
     */
    private DynamicObject scheme;
    //借方列字段和名称
    private Map<String, String> debitColKeyAndNameMap;
    //贷方列字段和名称
    private Map<String, String> creditColKeyAndNameMap;
    //借贷方全部字段
    private List<String> multColKeys;
    //明细ID和列ID（方案中的科目或辅助资料ID）的映射，用于关联后汇总到对应列
    private Map<Long, Long> detailIdAndColIdMap;
    /**
     * Assist-mode column keys are this prefix plus the running entry index, for example fd_0;
     * sumBeginBalanceByAccDirection parses the number after the first underscore back out of a
     * key.
     */
    private static final String COLKEY_DEBITFIELD = "fd_";
    private static final String COLKEY_CREDITFIELD = "fc_";
    //辅助属性（科目）ID和借方列字段的映射
    private Map<Long, String> debitIdAndColKeyMap;
    /**
     * Maps a scheme id (account id or assistant master id) to its credit column key; together with
     * debitIdAndColKeyMap it produces the CASE expressions in addMultColumn and
     * addSplitMultColumn.
     */
    private Map<Long, String> creditIdAndColKeyMap;
    /**
     * True when the scheme type is "0" (account columns); otherwise the columns are assistant
     * values of the scheme's fieldname type.
     */
    private boolean isMultColAccount;
    // 科目ID
    private Set<Long> accountIds;
    /**
     * Parsed report filter; supplies periods, organisations, book type, account table and the
     * zero-amount and profit-and-loss options.
     */
    private MulOrgQPRpt qParam;
    private ReportQueryParam queryParam;
    private boolean showAssist = false;
    //选择的辅助属性字段列名
    private List<String> flexList = new ArrayList<>(4);
    //辅助属性VALUE字段列
    private List<String> assistValColumns = new ArrayList<>(4);
    /**
     * Root nodes of the debit account tree built from the sorted scheme entries; an entry whose
     * number starts with another entry's number hangs under it.
     */
    private List<MulColAccountInfo> debitTreeAccountInfos;
    private List<MulColAccountInfo> creditTreeAccountInfos;
    //辅助属性字段名称和（类型，过滤值）信息
    private Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();
    /**
     * Cached assist group dataset; queryAssistGroupSet and queryAssgrpDataSet both return it once
     * it is set, so the lookup runs only once per plugin instance.
     */
    private DataSet assgrpSet;
    private static final String ASSIST_DB = "gl_assist_bd";
    private static final String ASSIST_TXT = "gl_assist_txt";
    private static final String ASSIST_TYPE = "bd_asstacttype";
    private static final String TYPE_TXT = "type_txt";
    private static final String TYPE_BASE_STRING = "type_base_str";
    private static final String TYPE_BASE_LONG = "type_base_long";
    private static final String BASECURRENCY_ID = "0";
    private static final String SUBTOTALENDSWITH = "_subtotal";
    private static final String DEBIT_GROUP = "debitgroup";
    private static final String CREDIT_GROUP = "creditgroup";
    private final IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
    /**
     * Set when any scheme entry has dc "2"; getScheme then doubles every entry into a debit copy
     * and a credit copy.
     */
    private boolean isShowBySplit = false;
    /**
     * Balance direction code of the scheme account, used to convert balances when the
     * show-by-account-direction parameter is on.
     */
    private String accountDC;
    /**
     * Entry count before split duplication; in split account mode it is the offset between a debit
     * column index and its paired credit column index.
     */
    private int schemeEntrySize;
    /**
     * Values of a scheme entry's dc field: debit column, credit column, or one entry shown on both
     * sides.
     */
    public static final String SHOW_TYPE_DEBIT = "1";
    public static final String SHOW_TYPE_CREDIT = "0";
    public static final String SHOW_TYPE_SPLIT = "2";

    /**
     * Depends on the column maps filled by init and trimmed by dealWithZeroAmountColumns during
     * query; before query they are still null. Account mode adds the optional assistant value
     * columns first, so they come before the amount groups.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (isMultColAccount) {
            if (showAssist) {
                addFlexColumn(columns);
            }
            addAccountColumns(columns);
        } else {
            addAssgrpColumns(columns);
        }
        return columns;
    }

    /**
     * Each side is added only if at least one of its column keys is still in the map. Its group
     * starts with the side total (debittotal or credittotal), followed by the account tree, where
     * parent accounts become nested groups.
     */
    private void addAccountColumns(List<AbstractReportColumn> columns) {
        if (debitColKeyAndNameMap.size() > 0) {
            //借方字段组
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("借方", "MultColAccountRptPlugin_0", "fi-gl-report", new Object[0])));
            group.setFieldKey(DEBIT_GROUP);
            columns.add(group);
            //借方合计列
            ReportColumn amtCol = createColumn(
                    new LocaleString(ResManager.loadKDString("合计", "MultColAccountRptPlugin_1", "fi-gl-report", new Object[0])),
                    DEBITTOTAL,
                    "amount",
                    Boolean.FALSE);
            group.getChildren().add(amtCol);
            //创建借方列字段
            for (MulColAccountInfo accountInfo : debitTreeAccountInfos) {
                createColumnGroupRecurrence(group, accountInfo);
            }
        }
        if (creditColKeyAndNameMap.size() > 0) {
            //贷方字段组
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("贷方", "MultColAccountRptPlugin_2", "fi-gl-report", new Object[0])));
            group.setFieldKey(CREDIT_GROUP);
            columns.add(group);
            //贷方合计列
            ReportColumn amtCol = createColumn(
                    new LocaleString(ResManager.loadKDString("合计", "MultColAccountRptPlugin_1", "fi-gl-report", new Object[0])),
                    CREDITTOTAL,
                    "amount",
                    Boolean.FALSE);
            group.getChildren().add(amtCol);
            //创建贷方列字段
            for (MulColAccountInfo accountInfo : creditTreeAccountInfos) {
                createColumnGroupRecurrence(group, accountInfo);
            }
        }

    }

    /**
     * Assist-mode columns have no hierarchy: each side is a flat group of a total column plus one
     * column per map entry, in insertion order, which follows the entry index.
     */
    private void addAssgrpColumns(List<AbstractReportColumn> columns) {
        if (debitColKeyAndNameMap.size() > 0) {
            ReportColumnGroup debitGroup = createColumnGroup(
                    debitColKeyAndNameMap,
                    new LocaleString(ResManager.loadKDString("借方", "MultColAccountRptPlugin_0", "fi-gl-report", new Object[0])),
                    DEBITTOTAL
            );
            debitGroup.setFieldKey(DEBIT_GROUP);
            columns.add(debitGroup);
        }
        if (creditColKeyAndNameMap.size() > 0) {
            ReportColumnGroup creditGroup = createColumnGroup(
                    creditColKeyAndNameMap,
                    new LocaleString(ResManager.loadKDString("贷方", "MultColAccountRptPlugin_2", "fi-gl-report", new Object[0])),
                    CREDITTOTAL
            );
            creditGroup.setFieldKey(CREDIT_GROUP);
            columns.add(creditGroup);
        }
    }

    private void addFlexColumn(List<AbstractReportColumn> columns) {
        // Builds one frozen column per selected assistant type from the type captions and entity
        // descriptors that ReportHelper derives from the query parameter.
        List<Tuple<String, String>> assTypeNameList = ReportHelper.buildAssTypenameList(queryParam);
        List<AbstractReportColumn> flexColumns = buildFlexColumn(assTypeNameList);
        columns.addAll(flexColumns);
    }

    /**
     * The i-th assistant type binds to field assval for i = 0 and assval<i> after that, matching
     * the aliases created in queryAssistGroupSet. item2 is a comma-separated entity descriptor. An
     * empty first part gives a plain text column. A three-part value adds a code column plus a
     * name column. A two-part value such as "entity,number" shows its second part. Any other
     * length shows name.
     */
    public List<AbstractReportColumn> buildFlexColumn(List<Tuple<String, String>> assTypeNames) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        for (int i = 0; i < assTypeNames.size(); i++) {
            String assVal = (i == 0 ? ASSVAL : ASSVAL + i);
            String assValName = (i == 0 ? "assvalname" : "assvalname" + i);
            String entityId = assTypeNames.get(i).item2;
            String columnCaption = assTypeNames.get(i).item1;
            String[] splitArray = entityId.split(",");
            ReportColumn column;
            if (StringUtils.isNotEmpty(splitArray[0])) {
                // The assistant data detail entity renders as an assistant column; any other
                // entity renders as a basedata column.
                String columnType = "bos_assistantdata_detail".equals(splitArray[0]) ? "assistant" : "basedata";
                switch (splitArray.length) {
                    case 3:
                        column = createColumn(
                                new LocaleString(String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report", new Object[0]), columnCaption)),
                                assVal, columnType,
                            false
                        );
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("number");
                        column.setFreeze(true);
                        list.add(column);
                        // The code column has already been added; column now becomes a second
                        // column that shows the name property of the same assval field and is
                        // added after the switch.
                        column = ReportColumn.createBaseDataPropColumn(assValName, assVal, "name");
                        column.setCaption(new LocaleString(columnCaption));
                        break;
                    case 2:
                        column = createColumn(new LocaleString(columnCaption), assVal, columnType, false);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp(splitArray[1]);
                        break;
                    default:
                        column = createColumn(new LocaleString(columnCaption), assVal, columnType, false);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("name");
                        break;
                }
                column.setFreeze(true);
                list.add(column);
                continue;
            }
            column = createColumn(new LocaleString(columnCaption), assVal, "text", false);
            column.setFreeze(true);
            list.add(column);
        }
        return list;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
        try {
            // init must run first, because every later step reads the scheme and the maps it sets
            // up.
            init(param);
            //获取表头科目期初余额原始记录
            DataSet beginBalSet = queryBeginBalanceSet();
            DataSet ytdSet = queryYtdBalanceSet();
            //取出凭证数据
            DataSet vchSet = queryVoucher(param);
            // Joining with the assist group set limits all three sources to groups whose assistant
            // values match the filter; in assist mode it also adds the assval column that
            // buildMultColResult joins on.
            JoinAssgrpResult tplSet = joinAssgrpDataSet(vchSet, beginBalSet, ytdSet);
            // 按期间重新组装成结果，期间排序要注意，期初在期间前面
            DataSet resultSet = getResult(tplSet);
            //处理金额为0的情况
            dealWithZeroAmountColumns(resultSet);
            // Split schemes keep a debit and a credit column per entry; on the opening row each
            // pair is folded into one net amount.
            if (isShowBySplit) {
                resultSet = sumBeginBalanceByAccDirection(resultSet);
            }
            // Subtotal fields are added before the running balance is computed; ext processing
            // then receives the finished dataset, and the row limit is applied last.
            DataSet dataSet = buildAccountColSubTotal(resultSet);
            dataSet = updateBalanceColumn(dataSet);
            return topDataSet(ReportDsExtProcessHelper.doExtProcess(param, dataSet, "gl_rpt_multcolumnaccount"));
        } catch (Exception e) {
            // Any failure is logged and rethrown as a system-error business exception, so callers
            // see a single exception type.
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Computes a running balance down the ordered rows with one RptBalanceVo shared by every map
     * call, so the result depends on the row order set in getResult and carries from one period
     * into the next. Opening rows (datatype 0) add amountbal on the side given by dc, and voucher
     * rows add their debit and credit. Period-total (2) and year-to-date (3) rows add nothing but
     * still receive the current balance.
     */
    protected DataSet updateBalanceColumn(DataSet dataSet) {
        final RowMeta rowMeta = dataSet.getRowMeta();
        final RptBalanceVo curBalance = new RptBalanceVo();
        final int dcIdx = rowMeta.getFieldIndex("dc", false);
        final int balIdx = rowMeta.getFieldIndex(AMOUNTBAL, false);
        final boolean showByAccDirection = isShowByAccDirection();

        return dataSet.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }

            @Override
            public Object[] map(Row row) {
                // A settable row over the same values lets dc and amountbal be overwritten while
                // keeping the row layout.
                SettableArrayRow newRow = new SettableArrayRow(rowMeta, ((AbstractRow) row).values(), false);
                String rowType = newRow.getString(DATATYPE);
                if ("0".equals(rowType)) {
                    // Opening rows carry an absolute amountbal with dc 1 for a debit net. Any
                    // other dc (-1 or 0) is added to the credit side, so amountbal 200 with dc -1
                    // adds 200 credit.
                    if ("1".equals(newRow.getString(dcIdx))) {
                        curBalance.addDebitAmount(newRow.getBigDecimal(balIdx));
                    } else {
                        curBalance.addCreditAmount(newRow.getBigDecimal(balIdx));
                    }
                } else if (!"2".equals(rowType) && !"3".equals(rowType)) {
                    curBalance.addDebitAmount(newRow.getBigDecimal(DEBIT));
                    curBalance.addCreditAmount(newRow.getBigDecimal(CREDIT));
                }
                // When the organisation parameter asks for account-direction display, the balance
                // is restated in the scheme account's direction before it is written.
                if (showByAccDirection) {
                    curBalance.convertToDirection(BalDirection.getByCode(getAccountDC()));
                }
                newRow.setValue(dcIdx, curBalance.getDirection().getCode());
                newRow.setValue(balIdx, curBalance.getAmount());
                return newRow.values();
            }
        });
    }

    protected boolean isShowByAccDirection() {
        // Reads the show-by-account-direction system parameter for the organisation returned by
        // getOrgId.
        return ReportUtils.getShowByActDCSysParam(getOrgId());
    }

    /**
     * For every debit column of an opening row, finds its paired credit column and nets the two
     * into one balance. That balance is written only on its own side, and the other cell is
     * zeroed. The index offset is the original entry count in account mode, because debit entries
     * sort first, and 1 in assist mode, because split entries alternate. Example (assist mode, no
     * direction conversion): fd_0 pairs with fc_1, and 80 debit against 30 credit leaves 50 in
     * fd_0 and 0 in fc_1.
     */
    protected DataSet sumBeginBalanceByAccDirection(DataSet resultSet) {
        int splitSize = isMultColAccount() ? getSchemeEntrySize() : 1;
        final boolean showByAccDirection = isShowByAccDirection();
        final RowMeta rowMeta = resultSet.getRowMeta();
        return resultSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] data = ((AbstractRow) row).values();
                if ("0".equals(row.getString(DATATYPE))) {
                    // Created per opening row, so only this row's column pairs add into its
                    // row-level total.
                    final RptBalanceVo curBalance = new RptBalanceVo();
                    SettableArrayRow beginRow = new SettableArrayRow(rowMeta, data, false);
                    for (String debitColName : rowMeta.getFieldNames()) {
                        if (debitColName.startsWith(COLKEY_DEBITFIELD)) {
                            RptBalanceVo curColBalance = new RptBalanceVo();
                            // The key is split on underscores. The second part must be the numeric
                            // entry index, and the first part is swapped from fd to fc to form the
                            // credit key.
                            List<String> colNameSplits = Lists.newArrayList(debitColName.split("_"));
                            int idx = Integer.parseInt(colNameSplits.get(1)) + splitSize;
                            colNameSplits.set(0, COLKEY_CREDITFIELD.substring(0, COLKEY_DEBITFIELD.length() - 1));
                            colNameSplits.set(1, idx + "");
                            String creditColName = String.join("_", colNameSplits);
                            curColBalance.addDebitAmount(row.getBigDecimal(debitColName));
                            curColBalance.addCreditAmount(row.getBigDecimal(creditColName));
                            curBalance.addDebitAmount(row.getBigDecimal(debitColName));
                            curBalance.addCreditAmount(row.getBigDecimal(creditColName));
                            beginRow.setValue(rowMeta.getFieldIndex(creditColName), BigDecimal.ZERO);
                            beginRow.setValue(rowMeta.getFieldIndex(debitColName), BigDecimal.ZERO);
                            if (showByAccDirection) {
                                curColBalance.convertToDirection(BalDirection.getByCode(getAccountDC()));
                            }
                            String balColName = curColBalance.getDirection() == BalDirection.DEBIT ? debitColName : creditColName;
                            beginRow.setValue(rowMeta.getFieldIndex(balColName), curColBalance.getAmount());
                        }
                    }
                    // The row-level direction comes from the sum over all column pairs; it is
                    // written to dc, and the row's own debit and credit cells are then cleared.
                    if (showByAccDirection) {
                        curBalance.convertToDirection(BalDirection.getByCode(getAccountDC()));
                    }
                    String balColName = curBalance.getDirection() == BalDirection.DEBIT ? DEBIT : CREDIT;
                    beginRow.setValue(rowMeta.getFieldIndex(balColName), curBalance.getAmount());
                    beginRow.setValue(rowMeta.getFieldIndex("dc"), curBalance.getDirection().getCode());
                    beginRow.setValue(rowMeta.getFieldIndex(DEBIT), BigDecimal.ZERO);
                    beginRow.setValue(rowMeta.getFieldIndex(CREDIT), BigDecimal.ZERO);
                    return beginRow.values();
                }
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    protected long getOrgId() {
        // Parent organisation from the filter, used for the system parameter lookup.
        return qParam.getPorg();
    }

    // 按参数限制返回的行数
    private DataSet topDataSet(DataSet dataSet) {
        // The row limit is read from a bill parameter; 500000 is the default value passed to the
        // lookup.
        int topQuerySize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.multcolaccount.query.size", 500000);
        return dataSet.top(topQuerySize);
    }

    /**
     * 构建科目模式下各级科目的小计列
     *
     * @param dSet 处理前的dataset
     * @return 处理后的dataset
     */
    private DataSet buildAccountColSubTotal(DataSet dSet) {
        // Assist-mode columns are flat, so they have no subtotals.
        if (!isMultColAccount) {
            return dSet;
        }
        // Each list holds (subtotal field, sum expression) pairs in the parent-before-child order
        // produced by the recursion.
        List<kd.bos.dataentity.Tuple<String, String>> debitSubTotalList = new ArrayList<>();
        List<kd.bos.dataentity.Tuple<String, String>> creditSubTotalList = new ArrayList<>();
        //递归构建各级科目的小计表达式
        for (MulColAccountInfo info : debitTreeAccountInfos) {
            buildAccountSubTotalExpRecurrence(info, debitSubTotalList, creditSubTotalList);
        }
        for (MulColAccountInfo info : creditTreeAccountInfos) {
            buildAccountSubTotalExpRecurrence(info, debitSubTotalList, creditSubTotalList);
        }
        //倒序添加，先计算下级小计，上级小计再引用
        for (int i = debitSubTotalList.size() - 1; i >= 0; i--) {
            kd.bos.dataentity.Tuple<String, String> expression = debitSubTotalList.get(i);
            // addField takes the expression first and the alias second. For example, B_subtotal =
            // B1+B2 is added before A_subtotal = B_subtotal+C refers to it.
            dSet = dSet.addField(expression.item2, expression.item1);
        }
        for (int i = creditSubTotalList.size() - 1; i >= 0; i--) {
            kd.bos.dataentity.Tuple<String, String> expression = creditSubTotalList.get(i);
            dSet = dSet.addField(expression.item2, expression.item1);
        }

        return dSet;
    }

    /**
     * 构建有下级科目的小计表达式，按科目借贷方向添加到对应列表，并递归处理下级科目
     *
     * @param accountInfo         当前科目信息
     * @param debitSubTotalList   借方科目的小计表达式列表
     * @param creditSubTotalList  贷方科目的小计表达式列表
     */
    private void buildAccountSubTotalExpRecurrence(MulColAccountInfo accountInfo,
                                                   List<kd.bos.dataentity.Tuple<String, String>> debitSubTotalList,
                                                   List<kd.bos.dataentity.Tuple<String, String>> creditSubTotalList) {
        //仅处理有下级的科目
        if (!accountInfo.hasChild()) {
            // Leaves get no subtotal, because their own column already holds the amount.
            return;
        }
        // A child that is itself a parent contributes its subtotal field, so each subtotal sums
        // one level down instead of summing every leaf.
        List<String> colKeys = new ArrayList<>();
        List<MulColAccountInfo> childInfos = accountInfo.getChildAccounts();
        //收集下级科目的列字段，有下级的取其小计字段
        for (MulColAccountInfo childInfo : childInfos) {
            if (childInfo.hasChild()) {
                colKeys.add(childInfo.getColKey() + SUBTOTALENDSWITH);
            } else {
                colKeys.add(childInfo.getColKey());
            }
        }
        //按借贷方向添加小计表达式
        if ("1".equals(accountInfo.getDC())) {
            //下级合计字段求和
            debitSubTotalList.add(new kd.bos.dataentity.Tuple<>(accountInfo.getColKey() + SUBTOTALENDSWITH, String.join("+", colKeys)));
        } else {
            //下级合计字段求和
            creditSubTotalList.add(new kd.bos.dataentity.Tuple<>(accountInfo.getColKey() + SUBTOTALENDSWITH, String.join("+", colKeys)));
        }
        //递归构建下级科目的合计表达式
        for (MulColAccountInfo childInfo : childInfos) {
            // Recursing after the parent's expression has been added gives the parent-first order
            // that buildAccountColSubTotal walks in reverse.
            buildAccountSubTotalExpRecurrence(childInfo, debitSubTotalList, creditSubTotalList);
        }
    }

    /**
     * 处理金额为0的列字段
     *
     * @param dSet - DataSet
     */
    private void dealWithZeroAmountColumns(DataSet dSet) {
        // Runs only when the option to hide zero-amount columns is on.
        if (!qParam.isNoZeroAmount()) {
            return;
        }
        // Starts by assuming every column is zero and strikes a key out as soon as a nonzero value
        // appears.
        List<String> zeroAmountCols = new ArrayList<>();
        zeroAmountCols.addAll(multColKeys);
        //仅凭证明细行，进行判断,通过datatype=1进行过滤，避免后续dataSet被全部取出。
        try (DataSet tmpSet = dSet.copy().filter("datatype=1")) {
            while (tmpSet.hasNext()) {
                Row row = tmpSet.next();
                // Stops scanning once every column has shown a nonzero value.
                if (zeroAmountCols.isEmpty()) {
                    break;
                }
                removeNoZeroColumns(zeroAmountCols, row);
            }
        }
        // Each key is removed from both maps because a key belongs to only one side;
        // createColumnGroupRecurrence and createColumnGroup then skip it.
        for (String zeroAmountCol : zeroAmountCols) {
            debitColKeyAndNameMap.remove(zeroAmountCol);
            creditColKeyAndNameMap.remove(zeroAmountCol);
        }
    }

    private void removeNoZeroColumns(List<String> zeroAmountCols, Row row) {
        // The iterator's remove lets keys be dropped while the same list is being walked.
        Iterator<String> iterator = zeroAmountCols.iterator();
        while (iterator.hasNext()) {
            String colKey = iterator.next();
            if (row.getBigDecimal(colKey).compareTo(BigDecimal.ZERO) != 0) {
                iterator.remove();
            }
        }
    }

    /**
     * 起始期间本年累计余额记录
     */
    private DataSet queryYtdBalanceSet() {
        // Both period bounds are the start period, so these rows carry the year-to-date debit and
        // credit at the start period.
        return queryBalDataSet(qParam.getStartPeriod(), qParam.getStartPeriod());
    }

    /**
     * 获取表头科目期初余额原始记录
     */
    private DataSet queryBeginBalanceSet() {
        return queryBalDataSet(qParam.getStartPeriod(), qParam.getEndPeriod());
    }

    /**
     * 查询区间余额信息
     */
    private DataSet queryBalDataSet(Long startPeriod, Long endPeriod) {
        // Scheme currency "0" selects the local-currency balance columns with no currency filter.
        // Any other value selects the foreign-currency columns (suffix for) and limits the query
        // to that currency.
        String currencyId = scheme.getString("currency");
        String endsWith = BASECURRENCY_ID.equals(currencyId) ? LOCAL : FOR;
        String amountField = String.format("begin%s begin,yeardebit%s yeardebit,yearcredit%s yearcredit", endsWith, endsWith, endsWith);
        String selectFields = "account, account.dc dc,assgrp,currency currencyid," + amountField;
        QueryParam param = new QueryParam();
        if (!BASECURRENCY_ID.equals(currencyId)) {
            param.setCurrencyIds(new Long[]{Long.valueOf(currencyId)});
        }
        // 过滤科目
        param.setAccountFilter(new QFilter("id", "in", accountIds));
        param.setOnlyLeafAcctBal(qParam.isShowLeafAccount());
        param.setZeroAmtNoDisplay(qParam.isNoZeroAmount());
        param.setZeroBalNoDisplay(qParam.isNoZeroBalance());
        param.setSubstractPL(qParam.isSubstractPL());
        param.setOnlyLeafAcctBal(true);
        // Balances are read across every filtered child organisation for the book type, account
        // table and period range.
        DataSet ds = BalanceQueryExecutor.getInstance().getBalance(selectFields, (Long[]) qParam.getFilteredChildOrg().toArray(new Long[0]), qParam.getBookType(),
                qParam.getAccountTable(), startPeriod, endPeriod, param);
        // Every row is stamped with the starting period as a long literal, so these rows sort into
        // the first period of the report.
        ds = ds.addField(startPeriod + "L", PERIOD);
        List<String> list = GLUtil.getDataSetCols(ds);
        // The signed begin amount is split into two non-negative columns. A begin of -200 gives
        // begindebit 0 and begincredit 200; 150 gives begindebit 150 and begincredit 0.
        list.remove("begin");
        list.add("case when begin>0 then begin else 0.0 end as begindebit");
        list.add("case when begin<0 then -1.0*begin else 0.0 end as begincredit");

        ds = ds.select(list.toArray(new String[0]));
        return ds;
    }


    /**
     * 构建多栏中间结果
     */
    protected DataSet buildMultColResult(DataSet dataSet, String debitField, String creditField, List<String> groupFields, List<String> sumFields, List<String> selectRstFields) {
        // Turns detailIdAndColIdMap into an in-memory (id, pid) dataset. id is a detail account or
        // assistant value, and pid is the scheme id that owns its column.
        List<Object[]> ids = new ArrayList<>(getDetailIdAndColIdMap().size());
        for (Map.Entry<Long, Long> entry : getDetailIdAndColIdMap().entrySet()) {
            ids.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        RowMeta meta = new RowMeta(new String[]{"id", "pid"}, new DataType[]{DataType.LongType, DataType.LongType});
        DataSet parentIdSet = buildDataSet(ids, meta);
        // The join key is account in account mode and assval, added by joinAssgrpDataSet, in
        // assist mode. The inner join drops rows whose detail id maps to no scheme entry. Example:
        // a row for detail account 1001, mapped to scheme account 10, gets pid 10, and its amount
        // then lands in the column keyed for id 10.
        String joinFieldName = isMultColAccount() ? ACCOUNT : ASSVAL;
        List<String> selectFields = GLUtil.getDataSetCols(dataSet);
        selectFields.add("pid");
        dataSet = dataSet.join(parentIdSet, JoinType.INNER)
                .on(joinFieldName, "id").select(selectFields.toArray(new String[0])).finish();
        // Each column is a CASE on pid; the group-by then sums rows, so one output row holds all
        // columns for its group.
        if (isShowBySplit()) {
            dataSet = addSplitMultColumn(dataSet, debitField, creditField);
        } else {
            dataSet = addMultColumn(dataSet, debitField, creditField);
        }
        DataSet dsTmpRst = gainSumSet(dataSet, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
        return dsTmpRst.select(selectRstFields.toArray(new String[0]));
    }

    /**
     * 数据处理
     */
    private DataSet getResult(JoinAssgrpResult tplSet) {
        DataSet vchSet = tplSet.getVchSet();
        DataSet beginBalSet = tplSet.getBeginBalSet();
        DataSet ytdSet = tplSet.getYtdSet();
        //凭证数据行
        vchSet = buildVchMultColResult(vchSet);
        //期初余额行
        beginBalSet = buildBeginBalMultColResult(beginBalSet);
        // Period ids from start to end drive the period-total and year-to-date rows, so periods
        // without vouchers still get both rows.
        List<Long> periods = GLUtil.getPeriodIds(qParam.getStartPeriod(), qParam.getEndPeriod());
        //获取本期合计行
        DataSet curPeriodSet = buildCurPeriodMultColResult(periods, vchSet.copy());
        //获取本年累计行
        ytdSet = buildYtdMultColResult(periods, ytdSet, curPeriodSet.copy());
        // The voucher rows' column order is the reference layout; every other set is re-selected
        // to it so that the unions line up column by column.
        List<String> colFields = GLUtil.getDataSetCols(vchSet);
        String[] selectFields = colFields.toArray(new String[0]);
        DataSet result = beginBalSet.select(selectFields).union(vchSet).union(curPeriodSet.select(selectFields));
        if (Objects.nonNull(ytdSet)) {
            result = result.union(ytdSet.select(selectFields));
        }
        // Within a period the order is opening (0), vouchers (1) by bill number and booked date,
        // period total (2), then year-to-date (3); updateBalanceColumn depends on this order.
        result = result.orderBy(new String[]{PERIOD, DATATYPE, BILLNO, BOOKEDDATE});
        return result;
    }

    /**
     * 获取本期合计行
     *
     * @param periods 期间列表
     */
    private DataSet buildCurPeriodMultColResult(List<Long> periods, DataSet vchSet) {
        // Holds one accumulated row per period id; only voucher rows (datatype 1) contribute.
        Map<Long, Object[]> map = new HashMap<>();
        Field[] fields = vchSet.getRowMeta().getFields();
        try (DataSet dsVch = vchSet.filter("datatype=1")) {
            for (Row row : dsVch) {
                sumPeriodAmount(map, fields, row);
            }
        }
        //取得币别
        String currencyId = scheme.getString("currency");
        // Generated rows use the filter's local currency when the scheme currency is "0", and the
        // scheme currency otherwise.
        Long curId = BASECURRENCY_ID.equals(currencyId) ? qParam.getCurLocal() : Long.parseLong(currencyId);
        for (Long period : periods) {
            Object[] entryObject = map.get(period);
            // A period with no vouchers gets a placeholder row, so every period in the range shows
            // a total line.
            if (entryObject == null) {
                createNoPeriodAmountRow(map, fields, curId, period);
            }
        }
        DataSet curPeriodSet = buildDataSet(map.values(), vchSet.getRowMeta());
        List<String> selectFields = GLUtil.getDataSetCols(curPeriodSet);
        // Voucher text fields copied from the first voucher row are dropped and replaced by
        // datatype 2 and the period-total label.
        selectFields.remove(EDESCRIPTION);
        selectFields.remove(DATATYPE);
        selectFields.remove(BILLNO);
        //显示辅助属性时，移除辅助属性列
        if (isMultColAccount && showAssist) {
            selectFields.removeAll(assistValColumns);
        }
        selectFields.add("2 datatype");
        selectFields.add(String.format("'%s' edescription", ResManager.loadKDString("本期合计", "MultColAccountRptPlugin_3", "fi-gl-report", new Object[0])));
        DataSet result = curPeriodSet.select(selectFields.toArray(new String[0]));
        //显示辅助属性时，增加空的辅助属性列
        if (isMultColAccount && showAssist) {
            result = result.addNullField(assistValColumns.toArray(new String[0]));
        }
        // bookeddate, dc, amountbal and billno return as null columns so the layout matches the
        // voucher rows; updateBalanceColumn fills dc and amountbal later.
        return result.addNullField(new String[]{BOOKEDDATE, "dc", AMOUNTBAL, BILLNO});
    }

    /**
     * 为没有凭证数据的期间创建只含期间和币别的本期合计行
     */
    private void createNoPeriodAmountRow(Map<Long, Object[]> map, Field[] fields, Long curId, Long period) {
        // Only period and currency are set; the amount cells stay null.
        Object[] entryObject = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(PERIOD)) {
                entryObject[i] = period;
            } else if (fields[i].getAlias().equals(CURRENCYID)) {
                entryObject[i] = curId;
            }
        }
        map.put(period, entryObject);
    }

    /**
     * 将行金额按期间累加到map中
     */
    private void sumPeriodAmount(Map<Long, Object[]> map, Field[] fields, Row row) {
        // The first row of a period is copied whole and becomes the accumulator, so its non-amount
        // cells keep that row's values. Later rows add into every BigDecimal cell; for example,
        // debit 100 and then 30 in the same period give 130.
        Long period = row.getLong(PERIOD);
        Object[] entryObject = map.get(period);
        if (entryObject == null) {
            entryObject = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                entryObject[i] = row.get(fields[i].getAlias());
            }
            map.put(period, entryObject);
        } else {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getDataType().equals(DataType.BigDecimalType)) {
                    BigDecimal amount = new BigDecimal(entryObject[i].toString());
                    entryObject[i] = amount.add(row.getBigDecimal(fields[i].getAlias()));
                }
            }
        }
    }

    /**
     * 计算各期间的本年累计行
     *
     * @param curPeriodSet 本期合计
     */
    private DataSet buildYtdMultColResult(List<Long> periods, DataSet ytdSet, DataSet curPeriodSet) {
        // First pivots the balance-table year-to-date amounts (yeardebit and yearcredit) into the
        // column keys by period and currency. It then walks the period list. The start period uses
        // its balance row, and each later period adds its period-total row to the previous
        // year-to-date and regroups by currency. Example: 500 debit at the start period plus a 100
        // debit total in the next period gives 600. In a period of a new year the carried amount
        // is dropped first, so the result is that period's total alone.
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();
        String debitField = YEARDEBIT;
        String creditField = YEARCREDIT;
        sumFields.add(debitField);
        sumFields.add(creditField);
        sumFields.addAll(multColKeys);
        groupFields.add(PERIOD);
        groupFields.add(CURRENCYID);
        selectFields.clear();
        selectFields.addAll(multColKeys);
        selectFields.addAll(groupFields);
        selectFields.add(String.format("'%s' edescription", ResManager.loadKDString("本年累计", "MultColAccountRptPlugin_4", "fi-gl-report", new Object[0])));
        selectFields.add(debitField + " debit");
        selectFields.add(creditField + " credit");
        selectFields.add(debitField + " debittotal");
        selectFields.add(creditField + " credittotal");
        ytdSet = buildMultColResult(ytdSet, debitField, creditField, groupFields, sumFields, selectFields);
        // resultFields leaves out period, so the summed rows can be re-stamped with the period
        // being computed.
        List<String> resultFields = new ArrayList<>(multColKeys.size());
        for (String key : multColKeys) {
            resultFields.add(key);
        }
        resultFields.add(String.format("'%s' edescription", ResManager.loadKDString("本年累计", "MultColAccountRptPlugin_4", "fi-gl-report", new Object[0])));
        resultFields.add(CURRENCYID);
        resultFields.add(DEBIT);
        resultFields.add(CREDIT);
        resultFields.add(DEBITTOTAL);
        resultFields.add(CREDITTOTAL);
        String[] arrResult = resultFields.toArray(new String[0]);
        sumFields.clear();
        sumFields.add(DEBIT);
        sumFields.add(CREDIT);
        sumFields.add(DEBITTOTAL);
        sumFields.add(CREDITTOTAL);
        sumFields.addAll(multColKeys);
        // From here rows are summed per currency only, since each step covers a single period.
        groupFields.remove(PERIOD);

        // 起始期间的本年累计行
        Long startPeriodId = qParam.getStartPeriod();
        DataSet tmpYtdSet = getStartPeriodYtdSet(ytdSet, startPeriodId);
        DataSet resultSet = null;
        String[] ytdFields = GLUtil.getDataSetCols(ytdSet).toArray(new String[0]);
        // curYear starts at the first period's year. An empty list skips the loop and returns
        // null, which getResult checks for.
        Long curYear = periods.isEmpty() ? 0L : GLUtil.getYear(periods.get(0));
        for (Long period : periods) {
            if (period.equals(startPeriodId)) {
                resultSet = tmpYtdSet;
                continue;
            }
            Long periodYear = GLUtil.getYear(period);
            //跨年时清空上一年的累计数
            if (!periodYear.equals(curYear)) {
                // The period=-1 filter keeps none of the previous year's rows but keeps the column
                // layout, so the new year starts from that period's total alone.
                tmpYtdSet = tmpYtdSet.filter("period=-1");
                curYear = periodYear;
            }
            // The period's total row is aligned to the year-to-date columns before the union.
            DataSet tmpCurPSet = curPeriodSet.filter("period=" + period).select(ytdFields);
            tmpYtdSet = tmpYtdSet.select(ytdFields).union(tmpCurPSet);
            tmpYtdSet = MulOrgQPRpt.gainSumSet(tmpYtdSet, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
            tmpYtdSet = tmpYtdSet.select(arrResult).addField(period + "L", PERIOD);
            resultSet = addCurPeriodAmountToYtd(tmpYtdSet, resultSet);
        }
        if (resultSet != null) {
            // Year-to-date rows are tagged datatype 3 and get null voucher, date, bill, balance
            // and assistant columns to match the other row types.
            resultSet = resultSet.addField("3", DATATYPE).addNullField(new String[]{"voucherid", BOOKEDDATE, BILLNO, "dc", AMOUNTBAL});
            resultSet = resultSet.addNullField(assistValColumns.toArray(new String[0]));
        }
        return resultSet;
    }


    public DataSet getStartPeriodYtdSet(DataSet ytdSet, Long startPeriodId) {
        // Counts on a copy. When the start period has no balance row, builds one synthetic row
        // with the period, the year-to-date label, dc "0" and the row currency, leaving the
        // amounts null.
        DataSet tmpYtdSet = ytdSet.filter(PERIOD + "=" + startPeriodId);
        DataSet tmpSet = tmpYtdSet.copy();
        if (tmpSet.count(PERIOD, true) <= 0) {
            Field[] fields = tmpSet.getRowMeta().getFields();
            List<Object[]> datas = new ArrayList<>();
            Object[] dataObject = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i].getAlias();
                if (PERIOD.equals(field)) {
                    dataObject[i] = startPeriodId;
                } else if (EDESCRIPTION.equals(field)) {
                    dataObject[i] = ResManager.loadKDString("本年累计", "MultColAccountRptPlugin_4", "fi-gl-report", new Object[0]);
                } else if ("dc".equals(field)) {
                    dataObject[i] = "0";
                } else if (CURRENCYID.equals(field)) {
                    String currencyId = scheme.getString("currency");
                    dataObject[i] = BASECURRENCY_ID.equals(currencyId) ? qParam.getCurLocal() : Long.parseLong(currencyId);
                }
            }
            datas.add(dataObject);
            tmpYtdSet = buildDataSet(datas, tmpSet.getRowMeta());
        }
        return tmpYtdSet;
    }


    public DataSet addCurPeriodAmountToYtd(DataSet tmpYtdSet, DataSet resultSet) {
        // Appends one period's year-to-date rows to the accumulated result, aligned to the
        // result's columns; the first call just adopts the set.
        if (resultSet == null) {
            resultSet = tmpYtdSet;
        } else {
            List<String> rstSetFields = GLUtil.getDataSetCols(resultSet);
            resultSet = resultSet.union(tmpYtdSet.select(rstSetFields.toArray(new String[0])));
        }
        return resultSet;
    }

    /**
     * 构建凭证数据行
     */
    private DataSet buildVchMultColResult(DataSet vchSet) {
        // debit and credit are copied into debitori and creditori, so the summed values can be
        // exposed both as debit/credit and as debittotal/credittotal.
        vchSet = vchSet.addField(CREDIT, "creditori").addField(DEBIT, "debitori");
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();
        String debitField = DEBIT;
        String creditField = CREDIT;
        sumFields.add(debitField);
        sumFields.add(creditField);
        sumFields.addAll(multColKeys);
        sumFields.add("debitori");
        sumFields.add("creditori");
        // Grouping by voucher, period, date, bill, description, currency and assistant values
        // merges a voucher's entries that share these values into a single row.
        groupFields.add("voucherid");
        groupFields.add(PERIOD);
        groupFields.add(BOOKEDDATE);
        groupFields.add(BILLNO);
        groupFields.add(EDESCRIPTION);
        groupFields.add(CURRENCYID);
        groupFields.addAll(assistValColumns);
        selectFields.addAll(groupFields);
        selectFields.add("1 datatype");
        selectFields.addAll(multColKeys);
        selectFields.add(String.format("%s debit", "debitori"));
        selectFields.add(String.format("%s debittotal", debitField));
        selectFields.add(String.format("%s credit", "creditori"));
        selectFields.add(String.format("%s credittotal", creditField));
        vchSet = buildMultColResult(vchSet, debitField, creditField, groupFields, sumFields, selectFields);
        DataSet resultSet = vchSet.addNullField(new String[]{"dc", AMOUNTBAL});
        //过滤掉各栏金额均为0的行
        if (!multColKeys.isEmpty()) {
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for (; i < multColKeys.size() - 1; i++) {
                sb.append(String.format("%s<>0 or ", multColKeys.get(i)));
            }
            sb.append(String.format("%s<>0", multColKeys.get(i)));
            resultSet = resultSet.filter(sb.toString());
        }
        return resultSet;
    }

    /**
     * 构建期初余额数据行
     */
    private DataSet buildBeginBalMultColResult(DataSet beginBalSet) {
        // Opening rows use the split begin amounts: debit and credit are 0, the totals hold
        // begindebit and begincredit, and dc and amountbal give the sign and size of the net.
        // Example: begindebit 300 and begincredit 100 give dc 1 and amountbal 200; the reverse
        // gives dc -1 and amountbal 200.
        List<String> groupFields = new ArrayList<>();
        List<String> sumFields = new ArrayList<>();
        List<String> selectFields = new ArrayList<>();
        String debitField = "begindebit";
        String creditField = "begincredit";
        sumFields.add(debitField);
        sumFields.add(creditField);
        sumFields.addAll(multColKeys);
        groupFields.add(PERIOD);
        groupFields.add(CURRENCYID);
        selectFields.clear();
        selectFields.addAll(groupFields);
        selectFields.add("0 datatype");
        selectFields.add(String.format("'%s' edescription", ResManager.loadKDString("期初余额", "MultColAccountRptPlugin_5", "fi-gl-report", new Object[0])));
        selectFields.add("0 debit");
        selectFields.add("0 credit");
        selectFields.add(debitField + " debittotal");
        selectFields.add(creditField + " credittotal");
        selectFields.add("case when begindebit-begincredit >0 then 1 when  begindebit-begincredit <0 then -1 else 0 end dc");
        selectFields.add("case when begindebit-begincredit >0 then begindebit-begincredit else begincredit-begindebit end amountbal");
        selectFields.addAll(multColKeys);

        beginBalSet = buildMultColResult(beginBalSet, debitField, creditField, groupFields, sumFields, selectFields);
        beginBalSet = beginBalSet.addNullField(new String[]{"voucherid", BOOKEDDATE, BILLNO});
        beginBalSet = beginBalSet.addNullField(assistValColumns.toArray(new String[0]));
        // 无期初余额数据时，构建空的期初余额行
        DataSet tmpSet = beginBalSet.copy();
        if (tmpSet.count(DATATYPE, true) <= 0) {
            Field[] fields = tmpSet.getRowMeta().getFields();
            List<Object[]> datas = new ArrayList<>();
            Object[] dataObject = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i].getAlias();
                if (PERIOD.equals(field)) {
                    dataObject[i] = qParam.getStartPeriod();
                } else if (EDESCRIPTION.equals(field)) {
                    dataObject[i] = ResManager.loadKDString("期初余额", "MultColAccountRptPlugin_5", "fi-gl-report", new Object[0]);
                } else if ("dc".equals(field)) {
                    dataObject[i] = "0";
                }
            }
            datas.add(dataObject);
            beginBalSet = buildDataSet(datas, tmpSet.getRowMeta());
        }
        return beginBalSet;
    }

    /**
     * 借贷拆分显示时，借方列取借方金额，贷方列取贷方金额
     */
    protected DataSet addSplitMultColumn(DataSet dSet, String debitField, String creditField) {
        // Each column keeps the raw amount of its own side for rows whose pid matches its id, and
        // 0 otherwise. Example: pid 10 with debit 50 and credit 20 puts 50 in the debit column of
        // 10 and 20 in its credit column.
        List<String> fields = GLUtil.getDataSetCols(dSet);
        for (Map.Entry<Long, String> entry : getDebitIdAndColKeyMap().entrySet()) {
            String debitAmtSql = String.format("case when pid= %s then %s else 0 end", entry.getKey(), debitField);
            fields.add(String.format("%s %s", debitAmtSql, entry.getValue()));
        }
        for (Map.Entry<Long, String> entry : getCreditIdAndColKeyMap().entrySet()) {
            String creditAmtSql = String.format("case when pid= %s then %s else 0 end ", entry.getKey(), creditField);
            fields.add(String.format("%s %s", creditAmtSql, entry.getValue()));
        }
        return dSet.select(fields.toArray(new String[0]));
    }

    /**
     * For matching rows, each column holds the net amount in its own direction: a debit column
     * gets debit minus credit, and a credit column gets credit minus debit. Example: pid 10 with
     * debit 0 and credit 40 shows -40 in the debit column of 10.
     */
    protected DataSet addMultColumn(DataSet dSet, String debitField, String creditField) {
        List<String> fields = GLUtil.getDataSetCols(dSet);
        for (Map.Entry<Long, String> entry : debitIdAndColKeyMap.entrySet()) {
            String debitAmtSql = String.format("case when pid= %s then %s + -1*%s else 0 end", entry.getKey(), debitField, creditField);
            fields.add(String.format("%s %s", debitAmtSql, entry.getValue()));
        }
        for (Map.Entry<Long, String> entry : creditIdAndColKeyMap.entrySet()) {
            String creditAmtSql = String.format("case when pid= %s then %s + -1*%s else 0 end ", entry.getKey(), creditField, debitField);
            fields.add(String.format("%s %s", creditAmtSql, entry.getValue()));
        }
        return dSet.select(fields.toArray(new String[0]));
    }

    private DataSet buildDataSet(Collection<Object[]> entrys, RowMeta rowMeta) {
        // Creates an in-memory dataset over the given rows with the given layout.
        return Algo.create(getClass().getName()).createDataSet(entrys.iterator(), rowMeta);
    }

    /**
     * 数据集关联辅助组
     */
    private JoinAssgrpResult joinAssgrpDataSet(DataSet vchSet, DataSet beginBalSet, DataSet ytdSet) {
        // Account mode joins only when assistant filters exist. assistValColumns is filled by the
        // queryAssistGroupSet call, so voucher rows pick up assval, assval1 and so on when
        // showAssist is on; balance rows are only restricted.
        if (isMultColAccount) {
            DataSet tmpAssgrpSet = queryAssistGroupSet();
            if (tmpAssgrpSet != null) {
                List<String> vchFields = GLUtil.getDataSetCols(vchSet);
                vchSet = vchSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(vchFields.toArray(new String[0]), assistValColumns.toArray(new String[0])).finish();
                List<String> balFields = GLUtil.getDataSetCols(beginBalSet);
                beginBalSet = beginBalSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(balFields.toArray(new String[0])).finish();
                List<String> ytdFields = GLUtil.getDataSetCols(ytdSet);
                ytdSet = ytdSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(ytdFields.toArray(new String[0])).finish();
            }
        } else {
            // Assist mode needs assval for the column join; when the scheme has no fieldname type,
            // nothing is joined.
            DataSet tmpAssgrpSet = queryAssgrpDataSet();
            if (tmpAssgrpSet != null) {
                List<String> vchFields = GLUtil.getDataSetCols(vchSet);
                vchFields.add(ASSVAL);
                vchSet = vchSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(vchFields.toArray(new String[0])).finish();
                List<String> balFields = GLUtil.getDataSetCols(beginBalSet);
                balFields.add(ASSVAL);
                beginBalSet = beginBalSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(balFields.toArray(new String[0])).finish();
                List<String> ytdFields = GLUtil.getDataSetCols(ytdSet);
                ytdFields.add(ASSVAL);
                ytdSet = ytdSet.join(tmpAssgrpSet, JoinType.INNER).on(ASSGRP, ASSISTHG).select(ytdFields.toArray(new String[0])).finish();
            }
        }
        return new JoinAssgrpResult(vchSet, beginBalSet, ytdSet);
    }

    /**
     * 辅助属性组数据集
     */
    private DataSet queryAssistGroupSet() {
        // No assistant filter means no restriction, which is signalled by returning null.
        if (assistMap.isEmpty()) {
            return null;
        }
        if (assgrpSet != null) {
            return assgrpSet;
        }
        List<DataSet> dsList = new ArrayList<>(assistMap.size());
        // flexList and assistMap are filled together in init, so a non-empty assistMap gives at
        // least one dataset here. Long-keyed basedata values are read from gl_assist_bd; text and
        // string-keyed values are read from gl_assist_txt.
        for (String flexfield : flexList) {
            if (assistMap.containsKey(flexfield)) {
                Tuple2<String, Set<Object>> tuple2 = assistMap.get(flexfield);
                DataSet ds;
                if ("type_base_long".equals(tuple2.t1)) {
                    ds = queryAssistSet(flexfield, tuple2.t2, "gl_assist_bd");
                } else {
                    ds = queryAssistSet(flexfield, tuple2.t2, "gl_assist_txt");
                }
                dsList.add(ds);
            }
        }
        DataSet ds = dsList.get(0);
        List<String> fieldList = new ArrayList<>();
        fieldList.add("assisthg");
        fieldList.add(ASSVAL);
        //仅显示模式下进行处理
        if (showAssist) {
            assistValColumns.add(ASSVAL);
        }
        // Each further field is inner-joined on the group id, which keeps only groups that match
        // every filtered field; its value column is aliased assval1, assval2 and so on in flexList
        // order.
        if (dsList.size() >= 2) {
            List<String> list = new ArrayList<>(dsList.size());
            for (int i = 1; i < dsList.size(); i++) {
                list.clear();
                String columns = "assval assval" + i;
                list.add(columns);
                if (showAssist) {
                    assistValColumns.add(ASSVAL + i);
                }
                ds = ds.join(dsList.get(i), JoinType.INNER).on(ASSISTHG, ASSISTHG).select(fieldList.toArray(new String[0]), list.toArray(new String[0])).finish();
                fieldList.add("assval" + i);
            }
        }
        this.assgrpSet = ds;
        return ds;
    }

    /**
     * 递归创建借贷方字段层级
     */
    private void createColumnGroupRecurrence(final ReportColumnGroup parentGroup, MulColAccountInfo accountInfo) {
        // A parent account becomes a nested group keyed by its column key. The group holds a
        // subtotal column (the key plus _subtotal, filled by buildAccountColSubTotal) followed by
        // its children.
        if (accountInfo.hasChild()) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(accountInfo.getName()));
            group.setFieldKey(accountInfo.getColKey());
            parentGroup.getChildren().add(group);
            //小计字段
            ReportColumn amtCol = createColumn(
                    new LocaleString(String.format(ResManager.loadKDString("%s小计", "MultColAccountRptPlugin_6", "fi-gl-report", new Object[0]), group.getCaption() + " ")),
                    group.getFieldKey() + SUBTOTALENDSWITH,
                    "amount",
                    Boolean.FALSE
            );
            group.getChildren().add(amtCol);
            for (MulColAccountInfo childInfo : accountInfo.getChildAccounts()) {
                createColumnGroupRecurrence(group, childInfo);
            }
        } else {
            String dc = accountInfo.getDC();
            // A leaf appears only if its key is still in its side's map, so columns removed by
            // dealWithZeroAmountColumns are skipped; parent groups and their subtotal columns are
            // still added.
            Map<String, String> map = "1".equals(dc) ? debitColKeyAndNameMap : creditColKeyAndNameMap;
            String name = map.get(accountInfo.getColKey());
            if (name != null) {
                ReportColumn column = createColumn(
                        new LocaleString(accountInfo.getName()),
                        accountInfo.getColKey(),
                        "amount",
                        Boolean.FALSE
                );
                parentGroup.getChildren().add(column);
            }
        }

    }

    /**
     * 创建借贷方辅助属性列组
     *
     * @param map    - Map<字段key, 字段名称>
     */
    private ReportColumnGroup createColumnGroup(Map<String, String> map, LocaleString groupCaption, String totalFieldKey) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(groupCaption);
        //合计字段
        ReportColumn amtCol = createColumn(
                new LocaleString(ResManager.loadKDString("合计", "MultColAccountRptPlugin_1", "fi-gl-report", new Object[0])),
                totalFieldKey,
                "amount",
                Boolean.FALSE);
        group.getChildren().add(amtCol);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String colName = entry.getValue();
            String colKey = entry.getKey();
            amtCol = createColumn(new LocaleString(colName), colKey, "amount", Boolean.FALSE);
            group.getChildren().add(amtCol);
        }
        return group;
    }

    private ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperLink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        // Amount columns are tied to the row's currencyid field.
        if ("amount".equals(fieldType)) {
            column.setCurrencyField(CURRENCYID);
        }
        column.setHyperlink(hyperLink);
        return column;
    }

    /**
     * 初始化参数
     */
    private void init(ReportQueryParam param) {
        this.queryParam = param;
        FilterInfo filter = param.getFilter();
        this.qParam = new MulOrgQPRpt(filter, "gl_rpt_multcolumnaccount");
        Long schemeId = filter.getLong("scheme");
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        // Each assistant filter item is recorded in flexList, in filter order, and in assistMap
        // with a type tag. No entity for the property means text, a varchar primary key means
        // string basedata, and anything else means long basedata. The tag later chooses which
        // assist table is queried.
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            flexList.add(propName);
            String entityId = RptUtil.fillAssistTypeName(propName);
            Set<Object> value = (Set<Object>) filterItemInfo.getValue();
            if (entityId == null) {
                assistMap.put(propName, new Tuple2(TYPE_TXT, value));
            } else {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                    assistMap.put(propName, new Tuple2(TYPE_BASE_STRING, value));
                } else {
                    assistMap.put(propName, new Tuple2(TYPE_BASE_LONG, value));
                }
            }
        }
        // getScheme may replace the entry collection with split debit and credit copies, so
        // everything below reads the expanded entries while schemeEntrySize keeps the original
        // count.
        Triple<DynamicObject, Boolean, Integer> tuple = getScheme(schemeId);
        this.isShowBySplit = tuple.getMiddle();
        this.scheme = tuple.getLeft();
        this.schemeEntrySize = tuple.getRight();
        //科目的余额方向（借贷）
        this.accountDC = scheme.getString("account.dc");
        String multColType = scheme.getString("type");
        //多栏方式（0 科目，其他 辅助属性）
        this.isMultColAccount = "0".equals(multColType);
        DynamicObjectCollection entrys = scheme.getDynamicObjectCollection(ENTRYENTITY);
        // The maps are recreated on every init and then filled by buildAccountColumnEntryMap or
        // buildAssgrpColumnEntryMap.
        this.detailIdAndColIdMap = new HashMap<>();
        this.debitColKeyAndNameMap = new LinkedHashMap<>();
        this.creditColKeyAndNameMap = new LinkedHashMap<>();
        this.multColKeys = new ArrayList<>();
        this.debitIdAndColKeyMap = new HashMap<>();
        this.creditIdAndColKeyMap = new HashMap<>();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", filter.getLong("org"));
        if (isMultColAccount) {
            this.showAssist = filter.getBoolean("showassist");
            // buildAccountColumnEntryMap sorts entrys in place, so buildAccountLevel sees the
            // entries in that sorted order.
            buildAccountColumnEntryMap(entrys);
            buildAccountLevel(entrys, orgFilter, filter.getLong("org"));
        } else {
            DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
            // Assist mode limits columns to the values chosen in the filter for the scheme's own
            // flex field; with no such filter, every entry becomes a column.
            Set<Object> selectedAssistValues = null;
            if (assgrpType != null) {
                selectedAssistValues =
                        Optional.ofNullable(assistMap.get(assgrpType.getString("flexfield")))
                                .map(x -> x.t2)
                                .orElse(null);
            }
            buildAssgrpColumnEntryMap(entrys, selectedAssistValues);
            // Vouchers and balances are then limited to leaf accounts under the scheme account.
            accountIds = getAllLeafAccount(scheme.getString("account.longnumber"), filter.getLong("org"), qParam.getAccountTable());
            if (assgrpType != null) {
                String entityName = assgrpType.getString("valuesource.number");
                buildAssgrpLevel(entityName, entrys);
            }
        }
    }

    protected Triple<DynamicObject, Boolean, Integer> getScheme(Long schemeId) {
        // Returns the scheme, whether it is shown split, and its original entry count.
        DynamicObject scheme = loadScheme(schemeId, null);
        if (scheme == null) {
            // A missing scheme stops the report with a message that it may have been deleted.
            throw new KDBizException(ResManager.loadKDString("当前方案不存在，可能已被删除。", "MultColAccountRptPlugin_7", "fi-gl-report", new Object[0]));
        }
        final String multColType = scheme.getString("type");
        final boolean isMultColAccount = "0".equals(multColType);
        boolean isShowBySplit = false;
        // Assist-mode schemes are loaded a second time with an entity type whose value property
        // points at the flex type's source entity.
        if (!isMultColAccount) {
            DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
            if (assgrpType != null) {
                MainEntityType entityType = getDynamicAssgrpSchemeEntityType(assgrpType);
                scheme = loadScheme(schemeId, entityType);
            }
        }
        DynamicObjectCollection entrys = scheme.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject entry : entrys) {
            String dcValue = entry.getString("dc");
            if (SHOW_TYPE_SPLIT.equals(dcValue)) {
                isShowBySplit = true;
                break;
            }
        }
        // Every entry is doubled into a debit copy (dc 1) and a credit copy (dc 0), with seq
        // renumbered from 0. Example: three entries become six in the order D0, C0, D1, C1, D2,
        // C2, and the returned count stays 3.
        if (isShowBySplit) {
            final int size = entrys.size();
            DynamicObjectCollection entrysNew = newDynamicObjectCollection(entrys);
            int j = 0;
            for (int i = 0; i < size; i++) {
                DynamicObject e = entrys.get(i);
                DynamicObject newEntryD = cloneDynamicObject(e);
                newEntryD.set("dc", "1");
                newEntryD.set("seq", j++);
                DynamicObject newEntryC = cloneDynamicObject(e);
                newEntryC.set("dc", "0");
                newEntryC.set("seq", j++);
                entrysNew.add(newEntryD);
                entrysNew.add(newEntryC);
            }
            scheme.set(ENTRYENTITY, entrysNew);
        }
        // entrys still refers to the collection read before the replacement, so its size is the
        // original count.
        return Triple.of(scheme, isShowBySplit, entrys.size());
    }

    protected DynamicObjectCollection newDynamicObjectCollection(DynamicObjectCollection entrys) {
        return new DynamicObjectCollection(entrys.getDynamicObjectType(), entrys.getParent());
    }

    protected DynamicObject cloneDynamicObject(DynamicObject e) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        return (DynamicObject) cloneUtils.clone(e);
    }

    protected MainEntityType getDynamicAssgrpSchemeEntityType(DynamicObject assgrpType) {
        MainEntityType entityType = null;
        entityType = EntityMetadataCache.getDataEntityType("gl_multcol_scheme");
        EntryProp entry = (EntryProp) entityType.getProperty(ENTRYENTITY);
        BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("value");
        DynamicObject valueSource = null;
        String entityId = null;
        // valuetype 1 takes the source entity id from the flex type, and valuetype 2 uses the
        // assistant data detail entity; any other value leaves the property as it is.
        String valuetype = assgrpType.getString("valuetype");
        if ("1".equals(valuetype)) {
            entityId = assgrpType.getString("valuesource_id");
        } else if ("2".equals(valuetype)) {
            entityId = "bos_assistantdata_detail";
        }
        if (entityId != null) {
            MainEntityType sourceEntity = EntityMetadataCache.getDataEntityType(entityId);
            prop.setBaseEntityId(entityId);
            prop.setComplexType(sourceEntity);
        }
        return entityType;
    }

    protected DynamicObject loadScheme(Long schemeId, MainEntityType entityType) {
        if (entityType != null) {
            return BusinessDataServiceHelper.loadSingle(schemeId, entityType);
        }
        return BusinessDataServiceHelper.loadSingle(schemeId, "gl_multcol_scheme");
    }

    /**
     * 科目模式，方案列字段数据处理
     */
    private void buildAccountColumnEntryMap(DynamicObjectCollection entrys) {
        // The comparator adds weighted votes: 5 for dc, reversed so debit entries (dc 1) sort
        // before credit entries (dc 0); 3 for account level; and 1 for seq. Because 5 outweighs
        // 3+1 and 3 outweighs 1, dc decides first, then ascending level, then seq. Example: a
        // debit entry at level 2 still sorts before a credit entry at level 1.
        entrys.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int compartor = 0;
                int result = o1.getString("dc").compareTo(o2.getString("dc"));
                if (result < 0) {
                    compartor += 5;
                } else if (result > 0) {
                    compartor -= 5;
                }
                result = o1.getString("accountnum.level").compareTo(o2.getString("accountnum.level"));
                if (result > 0) {
                    compartor += 3;
                } else if (result < 0) {
                    compartor -= 3;
                }
                result = o1.getString("seq").compareTo(o2.getString("seq"));
                if (result > 0) {
                    compartor += 1;
                } else if (result < 0) {
                    compartor -= 1;
                }
                return compartor;
            }
        });
        //处理方案的区分借贷方科目列表(树形结构)
        this.debitTreeAccountInfos = new ArrayList<>();
        this.creditTreeAccountInfos = new ArrayList<>();
        //处理方案科目
        int idx = 0;
        // Because entries are sorted by level, a parent entry comes before its children, so the
        // prefix search below finds it. idx is the sorted position.
        for (DynamicObject entry : entrys) {
            MulColAccountInfo accountInfo = new MulColAccountInfo(entry, idx);
            List<MulColAccountInfo> list = "1".equals(accountInfo.getDC()) ? debitTreeAccountInfos : creditTreeAccountInfos;
            boolean hasParent = false;
            // Roots are searched from the newest backwards. The first root whose number prefixes
            // this account's number takes it as a descendant; otherwise the account becomes a new
            // root.
            for (int i = list.size() - 1; i >= 0; i--) {
                MulColAccountInfo parentInfo = list.get(i);
                if (accountInfo.getNumber().startsWith(parentInfo.getNumber())) {
                    addChildAccountInfoRecurrence(parentInfo, accountInfo);
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                list.add(accountInfo);
            }
            idx++;
        }
        for (MulColAccountInfo accountInfo : debitTreeAccountInfos) {
            addColRecurrence(accountInfo);
        }
        for (MulColAccountInfo accountInfo : creditTreeAccountInfos) {
            addColRecurrence(accountInfo);
        }
    }

    /**
     * 添加子级科目信息（递归）
     *
     * @param parentInfo    - 上级科目信息
     * @param accountInfo   - 科目信息
     */
    private Boolean addChildAccountInfoRecurrence(MulColAccountInfo parentInfo, MulColAccountInfo accountInfo) {
        // Descends into the first child whose number prefixes the account's number and attaches
        // the account there; if no child matches, it becomes a direct child. Example: with root
        // 6601 and child 660101, account 66010101 ends up under 660101, and 660102 directly under
        // 6601.
        if (!accountInfo.getNumber().startsWith(parentInfo.getNumber())) {
            return Boolean.FALSE;
        }
        if (parentInfo.hasChild()) {
            Boolean hasParent = Boolean.FALSE;
            for (MulColAccountInfo childInfo : parentInfo.getChildAccounts()) {
                hasParent = addChildAccountInfoRecurrence(childInfo, accountInfo);
                if (hasParent) {
                    break;
                }
            }
            if (!hasParent) {
                parentInfo.addChildAccount(accountInfo);
            }
        } else {
            parentInfo.addChildAccount(accountInfo);
        }
        return Boolean.TRUE;
    }

    /**
     * 递归构建借贷科目和列字段的映射（仅末级节点）
     *
     * @param accountInfo - 科目信息
     */
    private void addColRecurrence(MulColAccountInfo accountInfo) {
        if (accountInfo.hasChild()) {
            for (MulColAccountInfo childInfo : accountInfo.getChildAccounts()) {
                addColRecurrence(childInfo);
            }
        } else {
            String dc = accountInfo.getDC();
            Long id = accountInfo.getID();
            String colName = accountInfo.getName();
            String colKey = accountInfo.getColKey();
            // A second leaf with the same id on the same side adds no column, so each id maps to
            // one key per side.
            if ("1".equals(dc)) {
                if (!debitIdAndColKeyMap.containsKey(id)) {
                    debitColKeyAndNameMap.put(colKey, colName);
                    debitIdAndColKeyMap.put(id, colKey);
                    multColKeys.add(colKey);
                }
            } else {
                if (!creditIdAndColKeyMap.containsKey(id)) {
                    creditColKeyAndNameMap.put(colKey, colName);
                    creditIdAndColKeyMap.put(id, colKey);
                    multColKeys.add(colKey);
                }
            }
        }
    }

    /**
     * 辅助属性模式，方案字段实体处理（id和value）
     */
    private void buildAssgrpColumnEntryMap(DynamicObjectCollection entrys, Set<Object> selectedAssistValues) {
        final String itemFieldName = VALUE;
        int idx = 0;
        // Caches the name, number and master id property names per source entity, so each
        // entity's metadata is looked up once.
        Map<String, kd.bos.dataentity.Tuple<String, String>> flexFieldPropMap = new HashMap<>(16);
        Map<String, String> pkFieldMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            String dc = entry.getString("dc");
            DynamicObject item = entry.getDynamicObject(itemFieldName);
            //非法值，暂跳过
            if (item == null) {
                continue;
            }
            //获取本质辅助属性ID字段
            String pkField = "id";
            String valueSource = item.getDataEntityType().getName();
            //构建name,number字段
            kd.bos.dataentity.Tuple<String, String> flexTupe = flexFieldPropMap.get(valueSource);
            if (Objects.isNull(flexTupe)) {
                BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
                flexTupe = kd.bos.dataentity.Tuple.create(entity.getNameProperty(), entity.getNumberProperty());
                flexFieldPropMap.put(valueSource, flexTupe);
                if (StringUtils.isNotEmpty(entity.getMasteridPropName())) {
                    pkFieldMap.put(valueSource, entity.getMasteridPropName());
                }
            }
            pkField = pkFieldMap.getOrDefault(valueSource, pkField);
            Long masterid = item.getLong(pkField);
            //过滤当前辅助属性字段，方案字段配置了辅助属性值
            if (!CollectionUtils.isNotEmpty(selectedAssistValues) || selectedAssistValues.contains(masterid)) {
                String colName = item.getString(flexTupe.item1);
                DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
                String disprops = assgrpType.getString("disprops");
                String dispProp = "";
                if (StringUtils.isNotEmpty(disprops)) {
                    // dispprop in the fieldname type's disprops JSON picks the caption: 1 shows
                    // the number, 3 shows number,name, and anything else shows the name.
                    dispProp = JSONObject.parseObject(disprops).getJSONObject("disp").getString("dispprop");
                }
                if ("1".equals(dispProp)) {
                    colName = item.getString(flexTupe.item2);
                } else if ("3".equals(dispProp)) {
                    colName = item.getString(flexTupe.item2) + "," + colName;
                }
                if ("1".equals(dc)) {
                    if (!debitIdAndColKeyMap.containsKey(masterid)) {
                        // idx counts only entries that pass the value filter. In split mode the
                        // debit and credit copies alternate, giving fd_0, fc_1, fd_2, fc_3.
                        String colKey = COLKEY_DEBITFIELD + idx;
                        this.debitColKeyAndNameMap.put(colKey, colName);
                        this.debitIdAndColKeyMap.put(masterid, colKey);
                        multColKeys.add(colKey);
                    }
                } else {
                    if (!creditIdAndColKeyMap.containsKey(masterid)) {
                        String colKey = COLKEY_CREDITFIELD + idx;
                        this.creditColKeyAndNameMap.put(colKey, colName);
                        this.creditIdAndColKeyMap.put(masterid, colKey);
                        multColKeys.add(colKey);
                    }
                }
                idx++;
            }
        }
    }

    /**
     * 查询凭证数据
     */
    private DataSet queryVoucher(ReportQueryParam param) {
        String currencyId = scheme.getString("currency");
        // Scheme currency "0" reads local-currency entry amounts; any other currency reads the
        // original-currency amounts (suffix ori), which match the currency filter in
        // getVoucherFilter.
        String endsWith = BASECURRENCY_ID.equals(currencyId) ? LOCAL : ORI;
        List<QFilter> filters = getVoucherFilter(param);
        String selectFields = "id voucherid, period, bookeddate, vouchertype.name vtypename, "
                + "billno billnum,entries.entrydc dc, entries.edescription edescription,entries.currency currencyid, "
                + "entries.account account, entries.assgrp assgrp,"
                + String.format("entries.debit%s debit, entries.credit%s credit", endsWith, endsWith);
        DataSet dataSet = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(new QFilter[0]), null, -1);
        // billno is rebuilt as the voucher type name followed by the bill number, and the two
        // source columns are removed.
        dataSet = dataSet.addField("concat(vtypename,billnum)", "billno");
        dataSet = dataSet.removeFields(new String[]{"vtypename", "billnum"});
        return dataSet;
    }

    /**
     * 取得凭证过滤条件
     */
    private List<QFilter> getVoucherFilter(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        List<QFilter> filters = new ArrayList<QFilter>();
        // Organisation and book type come from the scheme; the period range comes from the report
        // filter.
        filters.add(new QFilter("org", "=", scheme.getLong("org.id")));
        filters.add(new QFilter("booktype", "=", scheme.getLong("booktype.id")));
        filters.add(new QFilter("period", ">=", filter.getLong("startperiod")));
        filters.add(new QFilter("period", "<=", filter.getLong("endperiod")));
        filters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        String currencyId = scheme.getString("currency");
        //非本位币时按币别过滤
        if (!BASECURRENCY_ID.equals(currencyId)) {
            filters.add(new QFilter("entries.currency", "=", Long.parseLong(currencyId)));
        }
        // Only entries on the accounts collected in init are read.
        filters.add(new QFilter("entries.account", "in", accountIds));
        //剔除结转凭证
        if (qParam.isSubstractPL()) {
            filters.add(new QFilter("sourcetype", "!=", "1"));
        }
        return filters;
    }

    /**
     * 查询辅助核算数据
     */
    private DataSet queryAssgrpDataSet() {
        DynamicObject assgrpType = scheme.getDynamicObject(FIELDNAME);
        if (assgrpType == null) {
            //未做配置，跳过处理
            return null;
        }
        if (this.assgrpSet != null) {
            return this.assgrpSet;
        }
        String ffield = assgrpType.getString("flexfield");
        Set<Long> assgrpIds = new HashSet<>();
        DynamicObjectCollection entrys = scheme.getDynamicObjectCollection(ENTRYENTITY);
        // Collects the master id of each entry value, or its id when the value has no masterid
        // property, and passes them with the filter map to RptAssgrpFilter.
        for (DynamicObject entry : entrys) {
            Optional.ofNullable(entry.getDynamicObject(VALUE))
                    .map(dyo -> dyo.getLong(dyo.containsProperty("masterid") ? "masterid" : "id"))
                    .ifPresent(assgrpIds::add);
        }
        this.assgrpSet = RptAssgrpFilter.queryAssistSet(ffield, assgrpIds, this.assistMap);
        return assgrpSet;
    }

    /**
     * 建立方案科目下所有末级科目与方案科目的映射，并保存科目ID
     */
    private void buildAccountLevel(DynamicObjectCollection entrys, QFilter orgFilter, Long orgID) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : entrys) {
            DynamicObject account = entry.getDynamicObject("accountnum");
            if (account != null) {
                // For each scheme account, its leaf accounts under the long number give master
                // ids. Every account-view id with one of those master ids is then mapped to the
                // scheme account id. A detail id under several scheme entries keeps the mapping of
                // the entry processed last in the sorted order.
                Collection<Long> mids = RptUtil.getAllLeafAccountByNums(Collections.singleton(account.getString("longnumber")),
                        this.qParam.getAccountTable(), Collections.singletonList(orgID), null).values();
                Set<Long> detailIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                        new QFilter("masterid", "in", mids).toArray(), null, -1).stream().mapToLong(Long.class::cast).boxed().collect(Collectors.toSet());
                ids.addAll(detailIds);
                detailIds.forEach(p -> {
                    Long l = detailIdAndColIdMap.put(p, account.getLong("id"));
                });
            }
        }
        this.accountIds = ids;
    }

    /**
     * 处理明细，包括末级和非末级
     */
    private void buildAssgrpLevel(String entityName, DynamicObjectCollection entrys) {
        // Only hierarchical entities (with parent, isleaf and level properties) expand a non-leaf
        // value into all of its leaf values, and every value also maps to itself. Example: a group
        // value with two leaves maps both leaf master ids, and its own master id, to the group's
        // master id.
        boolean hasParent = hasParent(entityName);
        for (DynamicObject dy : entrys) {
            DynamicObject item = dy.getDynamicObject(VALUE);
            if (item != null) {
                Long id = item.getLong("id");
                // masterId falls back to id when the value entity has no masterid property.
                long masterId = item.containsProperty("masterid") ? item.getLong("masterid") : id;
                if (hasParent && !item.getBoolean("isleaf")) {
                    // 非末级时取其下所有明细
                    Set<Long> temIds = new HashSet<>();
                    temIds.add(id);
                    Set<Long> detailIds = getAllLeafBaseData(entityName, temIds);
                    detailIds.forEach(p -> {
                        Long l = detailIdAndColIdMap.put(p, masterId);
                    });
                }
                detailIdAndColIdMap.put(masterId, masterId);
            }
        }
    }

    private boolean hasParent(String entityId) {
        // Returns true only when all three properties exist and each has a non-blank alias.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        if (hasProperty(parent) && hasProperty(isleaf) && hasProperty(level)) {
            return true;
        }
        return false;
    }

    private boolean hasProperty(DynamicProperty parent) {
        return parent != null && !StringUtils.isBlank(parent.getAlias());
    }

    /**
     * 递归下级的所有底级节点
     */
    private Set<Long> getAllLeafBaseData(final String entityName, final Set<Long> accountId) {
        Set<Long> ids = new HashSet<>();
        Set<Long> pIds = new HashSet<>();
        // Queries the direct children of the given parents. Leaf children contribute their master
        // id, and non-leaf children are queried again in the next recursion, until a level has no
        // non-leaf child.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafBaseData", entityName, "id, masterid, isleaf",
                new QFilter[]{new QFilter("parent.id", "in", accountId)}, null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                Long id = row.getLong("id");
                Long masterid = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    ids.add(masterid);
                } else {
                    pIds.add(id);
                }
            }
        }
        if (!pIds.isEmpty()) {
            ids.addAll(getAllLeafBaseData(entityName, pIds));
        }
        return ids;
    }

    /**
     * 查询末级科目
     */
    @Deprecated
    private Set<Long> getAllLeafAccount(String longNumber, long orgId, long accountTableId) {
        // The query pattern picks the direct bd_accountview query, the account facade service, or
        // both; when both run, the two id sets must match or the report stops with an exception.
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            return _getAllLeafAccount(longNumber, orgId);
        }
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            return accFacadeService.queryAllSubordinateId(Collections.singleton(orgId), accountTableId,
                    0L, Collections.singletonList(new QFilter("isleaf", "=", "1")), Collections.singletonList(longNumber));
        }
        Set<Long> actIds1 = _getAllLeafAccount(longNumber, orgId);
        Set<Long> actIds2 = accFacadeService.queryAllSubordinateId(Collections.singleton(orgId), accountTableId,
                0L, Collections.singletonList(new QFilter("isleaf", "=", "1")), Collections.singletonList(longNumber));
        if (!actIds1.equals(actIds2)) {
            LOG.warn("OLD_ID set:", actIds1);
            LOG.warn("NEW_ID set:", actIds2);
            throw new KDBizException("account query interface check failed. ");
        }
        return actIds1;
    }

    @Deprecated
    private Set<Long> _getAllLeafAccount(String longNumber, long orgId) {
        Set<Long> actIds = new HashSet<>();
        // Selects leaf accounts in the filter's account table whose long number lies under the
        // given one and that the organisation's base data filter allows.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafAccount", "bd_accountview", "id",
                new QFilter[]{new AccLongNum(longNumber).getChildFilter(),
                        new QFilter("isleaf", "=", "1"),
                        new QFilter("accounttable", "=", qParam.getAccountTable()),
                        BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)}, null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                Long id = row.getLong("id");
                actIds.add(id);
            }
        }
        return actIds;
    }

    /**
     * 查询辅助核算数据
     */
    private DataSet queryAssistSet(String ffield, Set<Object> assval, String entityname) {
        // Returns assist group ids (as assisthg) with their values for one assistant type, limited
        // to the selected values when any were chosen.
        String fields = "hg assisthg,assval";
        ArrayList<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);
        if (assval != null && !assval.isEmpty()) {
            qFilter = new QFilter(ASSVAL, "in", assval);
            qfList.add(qFilter);
        }
        qfList.add(qFilter);
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + entityname, entityname, fields, qfList.toArray(new QFilter[0]), null);
    }

    protected String getAccountDC() {
        return accountDC;
    }

    public boolean isMultColAccount() {
        return isMultColAccount;
    }

    public int getSchemeEntrySize() {
        return schemeEntrySize;
    }

    public Map<Long, String> getDebitIdAndColKeyMap() {
        return debitIdAndColKeyMap;
    }

    public Map<Long, String> getCreditIdAndColKeyMap() {
        return creditIdAndColKeyMap;
    }

    public Map<Long, Long> getDetailIdAndColIdMap() {
        return detailIdAndColIdMap;
    }

    public boolean isShowBySplit() {
        return isShowBySplit;
    }

    /**
     * Delegates the group-by sum to MulOrgQPRpt; the method is protected, so subclasses can
     * replace it.
     */
    protected DataSet gainSumSet(DataSet dataSet, String[] groupBy, String[] sumBy) {
        return MulOrgQPRpt.gainSumSet(dataSet, groupBy, sumBy);
    }


}
