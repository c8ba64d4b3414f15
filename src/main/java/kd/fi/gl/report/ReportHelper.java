/*
 * Builds the column layout and helper datasets for multi-organization general-ledger balance
 * reports. A ReportHelper is created from a MulOrgQPRpt query parameter. init copies its currency,
 * report-currency, quantity and price switches into fields, and those fields drive the
 * debit/credit columns that getColumnGroup generates. getReportColumn and its setters read the
 * parameter directly to show, hide, freeze or hyperlink existing columns. Static helpers create
 * typed columns bound to currency or measure-unit fields, turn flex filter items into
 * assist-dimension columns, filter accounts by level, and pad rows. addOtherFields chains into
 * addPersonalizeFields to append currency, account-number, date and org fields to a balance
 * DataSet.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ReportHelper {
    /**
     * Currency field keys that amount and price columns point at; createColumn picks one from the
     * suffix of the column's field key.
     */
    private static final String CUR_FOR = "curfor";
    private static final String CUR_LOCAL = "currencylocalid";
    private static final String CUR_RPT = "currencyrptid";
    /**
     * Measure-unit field bound to quantity columns; getReportColumn may hide it and insert a
     * MEASURE_UNIT_NAME text column right after it.
     */
    private static final String MEASURE_UNIT = "measureunit";
    private static final String MEASURE_UNIT_NAME = "measureunitname";
    /**
     * Field keys are composed as prefix + DEBIT/CREDIT + FOR/LOCAL/RPT/QTY/PRICE; for example, the
     * prefix "period" gives "perioddebitlocal" or "periodcreditqty".
     */
    private static final String DEBIT = "debit";
    private static final String CREDIT = "credit";
    private static final String FOR = "for";
    private static final String LOCAL = "local";
    private static final String RPT = "rpt";
    private static final String QTY = "qty";
    private static final String PRICE = "price";
    /**
     * Key of the hidden org column made by createFlexOrgidColumn; addPersonalizeFields fills a
     * DataSet field of the same name.
     */
    private static final String FLEXORGID = "flexorgid";
    /**
     * Snapshot of the parameter's switches taken once by init; only helper reads them, so changes
     * to qParam after construction do not affect generated columns.
     */
    private boolean showFor;
    private boolean showRpt;
    private boolean showQty;
    private boolean showPrice;
    /**
     * Shared with subclasses; getReportColumn, setCurrencyField, setOrgField and the add*Fields
     * methods read it on every call instead of using the cached switches.
     */
    protected MulOrgQPRpt qParam;

    /**
     * Localized caption fragments; helper concatenates a debit/credit fragment with one of the
     * others, such as the debit fragment followed by the local-currency fragment.
     */
    private static String getN_AMT() {
        return ResManager.loadKDString("金额", "ReportHelper_0", "fi-gl-report");
    }

    private static String getN_DEBIT() {
        return ResManager.loadKDString("借方", "ReportHelper_1", "fi-gl-report");
    }

    private static String getN_CREDIT() {
        return ResManager.loadKDString("贷方", "ReportHelper_2", "fi-gl-report");
    }

    private static String getN_FOR() {
        return ResManager.loadKDString("原币", "ReportHelper_3", "fi-gl-report");
    }

    private static String getN_LOCAL() {
        return ResManager.loadKDString("本位币", "ReportHelper_4", "fi-gl-report");
    }

    private static String getN_RPT() {
        return ResManager.loadKDString("报告币", "ReportHelper_5", "fi-gl-report");
    }

    private static String getN_QTY() {
        return ResManager.loadKDString("数量", "ReportHelper_6", "fi-gl-report");
    }

    private static String getN_PRICE() {
        return ResManager.loadKDString("单价", "ReportHelper_7", "fi-gl-report");
    }

    @SdkDeprecated
    public ReportHelper(MulOrgQPRpt param) {
        this.qParam = param;
        init(param);
    }

    /**
     * showPrice is forced to false unless quantities are shown, so a price column never appears
     * without its quantity column.
     */
    private void init(MulOrgQPRpt param) {
        this.showFor = param.isQueryCurrency();
        this.showRpt = param.isShowRpt();
        this.showQty = param.isShowQty();
        this.showPrice = this.showQty && param.isShowPrice();
    }

    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        // Every element must be a ReportColumn, or the cast fails; when two columns share a field
        // key, the first one wins. The columns are changed in place and the same list is returned,
        // possibly with one inserted column.
        Map<String, ReportColumn> columnMap = columns.stream().map(ReportColumn.class::cast)
                .collect(Collectors.toMap(ReportColumn::getFieldKey, column -> column, (original, current) -> original));
        // The account number becomes a hyperlink only for entity-type org queries.
        if (qParam.getOrgType() == OrgType.ENTITY && columnMap.containsKey("number")) {
            ReportColumn accountNumber = columnMap.get("number");
            accountNumber.setHyperlink(true);
        }
        // Both spellings of the currency key, and both org keys below, get identical treatment.
        if (columnMap.containsKey("currencyid")) {
            setCurrencyField(columnMap, "currencyid");
        }
        if (columnMap.containsKey("currency")) {
            setCurrencyField(columnMap, "currency");
        }
        if (columnMap.containsKey("orgid")) {
            setOrgField(columnMap, "orgid");
        }
        if (columnMap.containsKey("org")) {
            setOrgField(columnMap, "org");
        }

        if (columnMap.containsKey("assgrp")) {
            ReportColumn assgrpField = columnMap.get("assgrp");
            if (qParam.isShowAssist()) {
                assgrpField.setHyperlink(true);
                assgrpField.setFreeze(true);
                assgrpField.setHide(false);
            } else {
                assgrpField.setHide(true);
            }

        }
        if (columnMap.containsKey(MEASURE_UNIT)) {
            ReportColumn measureField = columnMap.get(MEASURE_UNIT);
            // With the default hook returning true, the raw unit column is always hidden. The name
            // column is inserted after it only when quantities are shown; otherwise no name column
            // is added.
            if (shouldBuildMeasureUnitNameCol()) {
                if (qParam.isShowQty()) {
                    measureField.setHide(true);
                    ReportColumn measureNameCol = createColumn(new LocaleString(ResManager.loadKDString("计量单位", "ReportHelper_9", "fi-gl-report")), MEASURE_UNIT_NAME, "text");
                    measureNameCol.setFreeze(true);
                    int muIndex = columns.indexOf(measureField);
                    // The fallback appends at the end if the unit column cannot be located in the
                    // list.
                    if (muIndex >= 0) {
                        columns.add(muIndex + 1, measureNameCol);
                    } else {
                        columns.add(measureNameCol);
                    }
                } else {
                    measureField.setHide(true);
                }
            } else if (qParam.isShowQty()) {
                measureField.setHide(false);
            } else {
                measureField.setHide(true);
            }
        }
        return columns;
    }

    /**
     * The currency column is visible and frozen only when all currencies are queried, and it is a
     * hyperlink only for entity-type orgs; in every other case it is hidden.
     */
    private void setCurrencyField(Map<String, ReportColumn> columnMap, String filedKey) {
        ReportColumn curField = columnMap.get(filedKey);
        if (qParam.isAllCurrency()) {
            if (qParam.getOrgType() == OrgType.ENTITY) {
                curField.setHyperlink(true);
            }
            curField.setFreeze(true);
            curField.setHide(false);
        } else {
            curField.setHide(true);
        }
    }

    /**
     * The org column is shown only for non-entity org types with the show-org switch on, so
     * entity-type queries always hide it.
     */
    private void setOrgField(Map<String, ReportColumn> columnMap, String filedKey) {
        ReportColumn orgField = columnMap.get(filedKey);
        if (qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg()) {
            orgField.setHyperlink(true);
            orgField.setFreeze(true);
            orgField.setHide(false);
        } else {
            orgField.setHide(true);
        }
    }

    /**
     * Hook that subclasses can override to keep the raw measure-unit column instead of adding a
     * name column.
     */
    protected boolean shouldBuildMeasureUnitNameCol() {
        return true;
    }

    /**
     * All debit columns are added before all credit columns, into the group's existing children.
     */
    protected ReportColumnGroup getColumnGroup(ReportColumnGroup group, String prefix) {
        helper(prefix, group, DEBIT);
        helper(prefix, group, CREDIT);
        return group;
    }

    /**
     * Columns are appended in a fixed order: quantity, price, original currency, local, report
     * currency. For example, with showFor on and the other switches off, the prefix "period"
     * yields only "perioddebitfor" and "perioddebitlocal".
     */
    private void helper(String prefix, ReportColumnGroup group, String infix) {
        String localName;
        if (infix.equals(DEBIT)) {
            localName = getN_DEBIT();
        } else {
            localName = getN_CREDIT();
        }
        if (showQty) {
            ReportColumn qty = createColumn(new LocaleString(localName + getN_QTY()), (prefix + infix + QTY), QTY);
            group.getChildren().add(qty);
        }
        if (showPrice) {
            // The price column is bound to the original currency when showFor is on, and to the
            // local currency otherwise.
            ReportColumn price = createColumn(new LocaleString(localName + getN_PRICE()), (prefix + infix + PRICE), PRICE, showFor);
            group.getChildren().add(price);
        }
        if (showFor) {
            ReportColumn debitFor = createColumn(new LocaleString(localName + getN_FOR()), (prefix + infix + FOR), "amount");
            group.getChildren().add(debitFor);
        }
        // The local column is always added. Its caption reads as plain amount when there is no
        // original-currency column to tell it apart from.
        ReportColumn debitLocal = createColumn(
                showFor ? (new LocaleString(localName + getN_LOCAL())) : (new LocaleString(localName + getN_AMT())),
                (prefix + infix + LOCAL), "amount");
        group.getChildren().add(debitLocal);
        if (showRpt)
        {
            ReportColumn debitRpt = createColumn(new LocaleString(localName + getN_RPT()), (prefix + infix + RPT), "amount");
            group.getChildren().add(debitRpt);
        }


    }


    /**
     * For amount columns, the currency field is chosen by testing the key suffix in the order
     * local, rpt, for; a key matching none of them gets no currency field. showFor only affects
     * price columns, and other field types get neither a currency nor a unit binding.
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, boolean showFor) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        if ("amount".equals(fieldType)) {
            if (fieldKey.endsWith(LOCAL)) {
                column.setCurrencyField(CUR_LOCAL);
            } else if (fieldKey.endsWith(RPT)) {
                column.setCurrencyField(CUR_RPT);
            } else if (fieldKey.endsWith(FOR)) {
                column.setCurrencyField(CUR_FOR);
            }
        } else if ("qty".equals(fieldType)) {
            column.setMeasureUnitField(MEASURE_UNIT);
        } else if ("price".equals(fieldType)) {
            if (showFor) {
                column.setCurrencyField(CUR_FOR);
            } else {
                column.setCurrencyField(CUR_LOCAL);
            }
        }
        return column;
    }

    /**
     * Passes showFor as true, so a price column made through this overload is bound to the
     * original currency.
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
        return createColumn(caption, fieldKey, fieldType, true);
    }

    @SdkDeprecated
    public static List<Tuple<String, String>> buildAssTypenameList(ReportQueryParam reportQueryParam) {
        FilterInfo reportFilter = reportQueryParam.getFilter();
        List<String> flexFields = reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        Map<String, FlexProperty> flexPropertyMap = FlexUtils.batchGetRealFlexProperty(flexFields.toArray(new String[] {}));
        List<Tuple<String, String>> assTypenameList = flexFields.stream().map(flexField -> {
            String assistEntityId = "";
            FlexProperty flexProperty = flexPropertyMap.get(flexField);
            switch (AssistValueType.getTypeEnum(flexProperty.getValueType())) {
                case assistData:
                    assistEntityId = "bos_assistantdata_detail";
                    break;
                case baseData:
                    assistEntityId = flexProperty.getValueSource();
                    break;
                default:
                    break;
            }
            String name = flexProperty.getName().getLocaleValue();
            // 还需要判断dispProp属性。
            if (StringUtils.isNotEmpty(flexProperty.getDisplayProp())) {
                // Reads disp.dispprop from the JSON display-property string. Any code other than
                // those listed, and a missing display property, fall back to showing the name.
                String dispProp = JSONObject.parseObject(flexProperty.getDisplayProp()).getJSONObject("disp").getString("dispprop");
                switch (dispProp) {
                    case "1":
                        return new Tuple<>(name, assistEntityId + ",number");
                    case "3":
                        // Only code "3" produces two properties, which buildAssColumn turns into a
                        // separate code column and name column.
                        return new Tuple<>(name, assistEntityId + ",name,number");
                    case "4":
                        return new Tuple<>(name, assistEntityId + ",longnumber");
                    case "5":
                        return new Tuple<>(name, assistEntityId + ",fullname");
                    default:
                        return new Tuple<>(name, assistEntityId + ",name");
                }
            } else {
                return new Tuple<>(name, assistEntityId + ",name");
            }
        }).collect(Collectors.toList());
        return assTypenameList;
    }

    @SdkDeprecated
    public static List<AbstractReportColumn> buildAssColumn(List<Tuple<String, String>> assTypeNames, String treeAlias) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        for (int i = 0; i < assTypeNames.size(); i++) {
            String assVal = i == 0 ? "assval" : "assval" + i;
            String assValName = i == 0 ? "assvalname" : "assvalname" + i;
            String entityId = assTypeNames.get(i).item2;
            String columnCaption = assTypeNames.get(i).item1;
            // Descriptors from buildAssTypenameList always contain a comma, so an empty entity id
            // still yields an empty first element; for example, ",name" splits into "" and "name".
            String[] splitArray = entityId.split(",");
            if (StringUtils.isNotEmpty(splitArray[0])) {
                String columnType = "bos_assistantdata_detail".equals(splitArray[0]) ? "assistant"
                        : "basedata";
                ReportColumn column;
                switch (splitArray.length) {
                    case 2:
                        column = createColumn(new LocaleString(columnCaption), assVal, columnType);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp(splitArray[1]);
                        SubsiDiaryHelper.initFieldProperty(column);
                        break;
                    case 3:
                        // 多个属性，属性1作为编码，属性2作为名称
                        column = createColumn(
                                new LocaleString(String.format(
                                        ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report"), columnCaption)),
                                assVal, columnType);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("number");

                        // The code column is frozen, and it is hidden if its key matches
                        // treeAlias, just as the second column is below.
                        column.setFreeze(true);
                        if (assVal.equals(treeAlias) && treeAlias != null) {
                            column.setHide(true);
                        }
                        SubsiDiaryHelper.initFieldProperty(column);
                        list.add(column);

                        // The second column of the pair reads the name property through assVal and
                        // gets the plain caption. For example, index 1 produces "assval1" showing
                        // the number and "assvalname1" showing the name.
                        column = ReportColumn.createBaseDataPropColumn(assValName, assVal, "name");
                        column.setCaption(new LocaleString(assTypeNames.get(i).item1));
                        break;
                    default:
                        column = createColumn(new LocaleString(columnCaption), assVal, columnType);
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("name");
                        SubsiDiaryHelper.initFieldProperty(column);
                        break;
                }
                column.setFreeze(true);
                if (assVal.equals(treeAlias)) {
                    column.setHide(true);
                }
                list.add(column);
            } else {
                ReportColumn column = createColumn(new LocaleString(columnCaption), assVal, "text");
                column.setFreeze(true);
                list.add(column);
            }

        }
        return list;
    }

    /**
     * The column is always hidden, holds base-data references to bos_org, and is not passed
     * through the currency binding logic of createColumn.
     */
    public static ReportColumn createFlexOrgidColumn() {
        ReportColumn flexorgidColumn = new ReportColumn();
        flexorgidColumn.setHide(true);
        flexorgidColumn.setFieldKey(FLEXORGID);
        flexorgidColumn.setEntityId("bos_org");
        flexorgidColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "ReportHelper_8", "fi-gl-report")));
        flexorgidColumn.setFieldType("basedata");
        return flexorgidColumn;
    }

    /**
     * Boolean system parameter that defaults to true. It gates level filtering in both filterLevel
     * and getAllParentAndChildAccount.
     */
    public static boolean getLevelFilter() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.account.level.filter", true);
    }

    /**
     * Filtering happens only when an account filter value exists, the parameter is on, and
     * leaf-only display is off; otherwise the input is returned unchanged. joinField.item1 names
     * the key in balanceDataSet, and item2 names the key in the account set.
     */
    public static DataSet filterLevel(DataSet balanceDataSet, FilterInfo filterInfo,
                                      Tuple<String, String> joinField, Long orgId) {
        boolean showLeafAccount = filterInfo.getBoolean("showleafaccount");
        FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
        if (itemInfo != null && itemInfo.getValue() != null) {
            if (getLevelFilter() && !showLeafAccount) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
                if (value != null) {
                    Set<String> numberSet = new HashSet<>(value.size());
                    for (DynamicObject dyn : value) {
                        numberSet.add(dyn.getString("number"));
                    }
                    // Expands the selected account numbers to their leaf accounts, using the
                    // filter's end period and account table together with the given org.
                    DataSet accountDataSet = AccountUtils.getAllLeafAcct(numberSet,
                            filterInfo.getLong("endperiod"), orgId,
                            filterInfo.getLong("accounttable"));
                    accountDataSet =
                            accountDataSet.filter("level <=" + Integer.valueOf(filterInfo.getString("accountlevel")));
                    // Because the join is inner, balance rows with no matching account are
                    // removed. Selecting only the original columns keeps the output schema
                    // identical to the input.
                    balanceDataSet = balanceDataSet.join(accountDataSet, JoinType.INNER)
                            .on(joinField.item1, joinField.item2)
                            .select(ReportUtils.getDataSetCols(balanceDataSet).toArray(new String[0]), null).finish();
                }
            }
        }
        return balanceDataSet;
    }

    /**
     * Null becomes zero, and BigDecimal values pass through unchanged. Other values are parsed
     * from their string form, so Long 5 becomes 5, and a non-numeric string throws
     * NumberFormatException.
     */
    public static BigDecimal adapterNonBigDecimal(Object value) {
        if (null == value) {
            return BigDecimal.ZERO;
        } else {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }

    public DataSet addPersonalizeFields(DataSet rawDs) {
        // 增加业务字段
        // 结束期间的截止日期
        Map<Long, SubsidiaryPeriod> periodMap =
                SubsidiaryReportDatasetBuilder.initPeriodMap(qParam.getEndPeriod(), qParam.getEndPeriod());
        Date nameCtrlDate = periodMap.get(qParam.getEndPeriod()).getEnddate();

        // The date is embedded as a constant expression, so every row carries the same
        // namectrldate.
        rawDs = rawDs.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        Field[] fields = rawDs.getRowMeta().getFields();
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        // flexorgid copies each row's org only when an org column exists and org display is on.
        // Otherwise every row gets the first queried org id as a literal, which requires getOrgs
        // to be non-empty.
        if (isShowOrgField && qParam.isShowOrg()) {
            rawDs = rawDs.addField("org", FLEXORGID);
        } else {
            rawDs = rawDs.addField(qParam.getOrgs().get(0) + "", FLEXORGID);
        }
        return rawDs;
    }

    public DataSet addOtherFields(DataSet balanceDataSet) {
        
        // Steps run in this order: the local currency resolved from the org field, the constant
        // report-currency id when shown, the account copied into accountnumber, then the
        // personalized fields. The input therefore needs org and account fields.
        balanceDataSet = qParam.addCurLocal("org", balanceDataSet);
        if (qParam.isShowRpt()) {
            balanceDataSet = balanceDataSet.addField(qParam.getCurRpt() + "", "currencyrptid");
        }
        balanceDataSet = balanceDataSet.addField("account", "accountnumber");
        // 增加自定义字段
        balanceDataSet = addPersonalizeFields(balanceDataSet);
        return balanceDataSet;
    }
    /**
     * 生成空行
     *
     * @param rowMeta 输出DS元数据
     * @param defaultValue 字段-值
     */
    public static Object[] gainEmptyRow(RowMeta rowMeta, Map<String, Object> defaultValue) {
        // Defaults are looked up by lower-cased field name, so the map keys must be lower case. A
        // field without a default gets a type-based zero, empty string or false, and any other
        // type, such as dates, stays null. For example, a map containing "org" fills that slot and
        // zeroes a BigDecimal debit field.
        Object[] value = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFields().length; i++) {
            Field field = rowMeta.getFields()[i];
            String name = field.getName().toLowerCase();
            // 如果存在默认值，则使用默认值
            if (defaultValue.containsKey(name)) {
                value[i] = defaultValue.get(name);
            } else { // 不存在默认值，则按字段类型设置默认值
                DataType dataType = field.getDataType();
                if (dataType instanceof LongType) {
                    value[i] = 0L;
                } else if (dataType instanceof IntegerType) {
                    value[i] = 0;
                } else if (dataType instanceof BigDecimalType) {
                    value[i] = BigDecimal.ZERO;
                } else if (dataType instanceof StringType) {
                    value[i] = "";
                } else if (dataType instanceof BooleanType) {
                    value[i] = false;
                }
            }
        }
        return value;
    }

    /**
     * 获取所有上级科目+本身及下级科目
     *
     * @param param 查询参数
     * @param leafAccountMIds 科目id集
     * @return 科目id集
     */
    public static Set<Long> getAllParentAndChildAccount(MulOrgQPRpt param, Set<Long> leafAccountMIds, boolean levelFilter) {
        // In leaf-only mode, the query returns isleaf and id, and only leaf rows are kept.
        // Otherwise only ids are queried, and levelFilter together with the system parameter can
        // narrow them through filterLevel, joining id to id with porg as the org.
        IAccountQueryFacadeService svc =
                (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        DataSet ds;
        if (param.isShowLeafAccount()) {
            ds = svc.queryParentAndSelfAccount(param.getPorg(), param.getAccountTable(), param.getEndPeriod(),
                    "isleaf, id", param.getAllEntityOrgSet(), leafAccountMIds)
                    .filter(new FilterFunction() {
                        @Override
                        public boolean test(Row row) {
                            return row.getBoolean("isleaf");
                        }
                    });
        } else {
            ds = svc.queryParentAndSelfAccount(param.getPorg(), param.getAccountTable(), param.getEndPeriod(),
                    "id", param.getAllEntityOrgSet(), leafAccountMIds);
            if (levelFilter && getLevelFilter()) {
                ds = filterLevel(ds, param.getFilterInfo(), new Tuple<>("id", "id"),
                        param.getPorg());
            }
        }
        // Iterating consumes the DataSet row by row, and duplicate ids collapse into one entry in
        // the returned set.
        return Sets.newHashSet(Iterators.transform(ds, row -> row.getLong("id")));
    }

}
