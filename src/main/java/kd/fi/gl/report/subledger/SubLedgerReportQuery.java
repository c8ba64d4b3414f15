/*
 * Sets up the row layout, grouping keys and summary schemas for an account detail report with
 * debit, credit and ending balance columns, then works out which accounts the report covers. The
 * constructor builds a daily group-key list and a general one, then the RowMeta from the report
 * flags plus any extra sort fields typed from the gl_voucher entity. It then builds the output
 * index and four summary schemas against that meta. initQueryIds must run before the id getters,
 * getAcctIdOnLevel or isSelectedAccount, because they all read the account-to-master map and the
 * sets it fills. The level transfer and the voucher-type cache are created lazily on first use.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.LoadingCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.AbstractAccReportQuery;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.util.GLUtil;

/**
 * Holds per-query state: the layout and schemas are fixed at construction, while the account sets,
 * the level transfer and the cache are filled later by explicit calls or on first access.
 */
public class SubLedgerReportQuery extends AbstractAccReportQuery {
    private RowMeta rowMeta;
    private SubLedgerOutPutIndex opIndex;
    private DataSchema dailySchema;
    private DataSchema periodSchema;
    private DataSchema yearSchema;
    /**
     * Each element is read as a DynamicObject whose "fieldcombo" string names a voucher field to
     * sort by.
     */
    private List<Object> sortEntry; // 排序字段
    private DataSchema beginPeriodSchema;
    private DynamicObject selObj;  // 科目叶子节点

    /**
     * The order of the steps matters: the group lists and sortEntry must be assigned before
     * initRowMeta, which reads sortEntry. rowMeta must exist before initSumSchema, because every
     * schema is built against getRowMeta().
     */
    public SubLedgerReportQuery(QueryParamRpt qpRpt, List<Object> sortEntry) {
        super(qpRpt, false);
        List<String> comAssistKeys = qpRpt.getCommonAssistsForGroup();
        // The daily keys differ from grp only by "bookeddate". With showComAssistSum on and common
        // assists [a, b], they start org, a, b, account, currency, period and so on.
        dailyGrp = addComAssistFields(comAssistKeys, 1, "org", "account", "currency", "period", 
                "bookeddatestr", 
                "rowtype", 
                "bookeddate", 
                "rowindex");
        grp = addComAssistFields(comAssistKeys, 1, "org", "account", "currency", "period", 
                "bookeddatestr", 
                "rowtype", 
                "rowindex");
        this.sortEntry = sortEntry;
        this.rowMeta = this.initRowMeta();
        // The output index is given this object after rowMeta is set, so it is built on a finished
        // layout.
        this.opIndex = new SubLedgerOutPutIndex(this);
        this.initSumSchema();

        // A display limit taken from the filter is used only when it is positive. For example, a
        // filter value of 0 or -5 becomes 100000.
        if (qpRpt.getFilterInfo().containProp("voucherdisplaylimit")) {
            int displayLimit = qpRpt.getFilterInfo().getInt("voucherdisplaylimit");
            voucherDisplayLimit = displayLimit > 0 ? displayLimit : 100000;
        } else {
            // With no filter value, the limit comes from a bill parameter, which yields 100000
            // when it is not configured.
            voucherDisplayLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", 
                    "fi.gl.report.subledger.voucherdisplaylimit", 100000);
        }
         
    }

    /**
     * Inserts the common-assist keys at index comAssistAt, walking the list backwards so that they
     * keep their order. For example, with fields (org, account), assists [x, y] and index 1, y is
     * inserted first to give org, y, account, then x to give org, x, y, account. With an empty
     * list, or with showComAssistSum off, the fields come back unchanged.
     */
    private String[] addComAssistFields(List<String> comAssists, int comAssistAt, String... fields) {
        List<String> collect = Stream.of(fields).collect(Collectors.toList());
        if (qpRpt.isShowComAssistSum()) {
            for (int i = comAssists.size() - 1; i >= 0; i--) {
                collect.add(comAssistAt, comAssists.get(i));
            }
        }
        return collect.toArray(new String[0]);
    }

    /**
     * The period, year and begin-period schemas come from separate getSchema calls, so they are
     * distinct objects with identical keys. Only the daily schema groups by bookeddate as well.
     */
    private void initSumSchema() {
        this.dailySchema = getSchemaDaily();
        this.periodSchema = getSchema();
        this.yearSchema = getSchema();
        this.beginPeriodSchema = getSchema();
    }

    private DataSchema getSchemaDaily() {
    	return getDataSchema(dailyGrp, getSumBy());
    }

    /**
     * Appends "measureunit" as the last group key only when showSumQty is set, so quantities are
     * summed per unit.
     */
    private String[] addMeasureunit(String[] munGrp) {
        List<String> grpList = new ArrayList(Arrays.asList(munGrp));
        if (this.qpRpt.isShowSumQty()) {
            grpList.add("measureunit");
        }

        return (String[])grpList.toArray(new String[0]);
    }

    private DataSchema getSchema() {
        return this.getDataSchema(this.grp, this.getSumBy());
    }

    /**
     * Builds the summed columns as foreign (if queryCurrency is set), then local, then report (if
     * showRpt is set), then quantity (if showSumQty is set), each expanded to debit, credit and
     * end. "count" is always appended last.
     */
    protected String[] getSumBy() {
        String str = "";
        if (this.qpRpt.isQueryCurrency()) {
            str = str + "," + this.getAmountField().replace("#", "for");
        }
        str = str + "," + this.getAmountField().replace("#", "local");
        if (this.qpRpt.isShowRpt()) {
            str = str + "," + this.getAmountField().replace("#", "rpt");
        }

        if (this.qpRpt.isShowSumQty()) {
            str = str + "," + this.getAmountField().replace("#", "qty");
        }

        List<String> sumBys = (List)Arrays.stream(str.split(",")).collect(Collectors.toList());
        sumBys.add("count");
        return (String[])sumBys.toArray(new String[0]);
    }

    /**
     * "#" is a placeholder for the suffix. Replacing it with "for" gives
     * debitfor,creditfor,endfor, which matches the column names that initRowMeta declares.
     */
    private String getAmountField() {
        return "debit#,credit#,end#";
    }

    /**
     * Every schema gets the measure-unit key appended by addMeasureunit and is bound to the
     * RowMeta current at the time of the call.
     */
    protected DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(this.addMeasureunit(groupBy), sumBy, this.getRowMeta());
    }

    /**
     * Column order follows the add order: fixed columns first, optional groups switched by report
     * flags, then extra sort fields at the very end. Code that reads columns by position depends
     * on this order.
     */
    private RowMeta initRowMeta() {
        List<Field> fieldList = new ArrayList(16);
        // 核算组织
        fieldList.add(new Field("org", DataType.LongType));
        // 辅助核算维度
        qpRpt.getCommonAssists().forEach(commonAssist -> {
            fieldList.add(new Field(commonAssist.key, DataType.LongType));
        });
        // 科目
        fieldList.add(new Field("account", DataType.LongType));
        // 记账日期
        fieldList.add(new Field("bookeddate", DataType.DateType));
        // 记账日期(字符串格式)
        fieldList.add(new Field("bookeddatestr", DataType.StringType));
        // 业务日期
        fieldList.add(new Field("bizdate", DataType.DateType));
        // 凭证流水号
        fieldList.add(new Field("voucherno", DataType.StringType));
        // 本位币汇率
        fieldList.add(new Field("localrate", DataType.BigDecimalType));
        // 摘要(记账凭证分录)
        fieldList.add(new Field("desc", DataType.StringType));
        // 行类型
        fieldList.add(new Field("rowtype", DataType.StringType));
        // 显示行类型
        fieldList.add(new Field("rowindex", DataType.StringType));
        fieldList.add(new Field("voucherid", DataType.LongType));
        fieldList.add(new Field("fentryid", DataType.LongType));
        // 借贷方向
        fieldList.add(new Field("entrydc", DataType.StringType));
        // 币别维度
        if (this.qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("currency", DataType.LongType));
        }

        // 辅助核算组合
        if (qpRpt.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }

        if (this.qpRpt.isShowQty()) {
            fieldList.add(new Field("measureunit", DataType.LongType));
        }

        // 本币借方发生额
        fieldList.add(new Field("debitlocal", DataType.BigDecimalType));
        // 本币贷方发生额
        fieldList.add(new Field("creditlocal", DataType.BigDecimalType));
        // 本币期末余额
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));
        if (this.qpRpt.isQueryCurrency()) {
            // 原币借方发生额
            fieldList.add(new Field("debitfor", DataType.BigDecimalType));
            // 原币贷方发生额
            fieldList.add(new Field("creditfor", DataType.BigDecimalType));
            // 原币期末余额
            fieldList.add(new Field("endfor", DataType.BigDecimalType));
        }

        if (this.qpRpt.isShowQty()) {
            fieldList.add(new Field("debitqty", DataType.BigDecimalType));
            fieldList.add(new Field("creditqty", DataType.BigDecimalType));
            fieldList.add(new Field("endqty", DataType.BigDecimalType));
        }

        // 现金流量码(记账凭证分录)
        if (this.qpRpt.isBindDescassgrp()) {
            fieldList.add(new Field("descassgrp", DataType.LongType));
            fieldList.add(new Field("descflexes", DataType.LongType));
        }

        // 业务日期(记账凭证分录)
        IVoucherBizDateService vouBizDateService = (IVoucherBizDateService) GLServiceFactory.getService(IVoucherBizDateService.class);
        // This column depends on a global voucher setting read through the service, not on the
        // report parameters.
        if (vouBizDateService.isEntryBizDateEnabled()) {
            fieldList.add(new Field("ebizdate", DataType.DateType));
        }
        if (this.qpRpt.isShowPrice()) {
            fieldList.add(new Field("debitprice", DataType.BigDecimalType));
            fieldList.add(new Field("creditprice", DataType.BigDecimalType));
            fieldList.add(new Field("endprice", DataType.BigDecimalType));
        }
        // 报告金额
        if (qpRpt.isShowRpt()) {
            // 报告金额（借方）
            fieldList.add(new Field("debitrpt", DataType.BigDecimalType));
            // 报告金额（贷方）
            fieldList.add(new Field("creditrpt", DataType.BigDecimalType));
            // 报告金额（期末余额）
            fieldList.add(new Field("endrpt", DataType.BigDecimalType));
        }
        // 会计期间
        fieldList.add(new Field("period", DataType.LongType));
        // 对方科目
        if (qpRpt.isShowOpAccount()) {
            fieldList.add(new Field("opaccount", DataType.LongType));
            fieldList.add(new Field("opassgrp", DataType.LongType));
        }
        // 分录行号
        fieldList.add(new Field("accountseq", DataType.IntegerType));

        fieldList.add(new Field("vtnumber", DataType.StringType));
        fieldList.add(new Field("billno", DataType.StringType));

        // 非零标记
        fieldList.add(new Field("nozero", DataType.StringType));

        // 凭证数
        fieldList.add(new Field("count", DataType.StringType));

        // 添加排序字段
        // 添加分录字段除去已经添加的字段和不排序的字段
        MainEntityType voucherEntityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
        // The voucher entity's fields give the Java type of each extra sort field, and that type
        // is mapped to a DataSet column type.
        Map<String, IDataEntityProperty> allFields = voucherEntityType.getAllFields();
        //排序字段不为空
        if (CollectionUtils.isNotEmpty(sortEntry)) {
            for (Object obj : sortEntry) {
                DynamicObject sortentry = (DynamicObject) obj;
                String fieldName = sortentry.getString("fieldcombo");
                // Fields listed in SubLedgerSortFieldEnum are skipped here and only the others
                // become new columns.
                if(!SubLedgerSortFieldEnum.isIn(fieldName)) {
                    // Drops the first eight characters, the "entries" prefix plus its separator,
                    // so that "entries.xyz" becomes "xyz" before the metadata lookup.
                    if (fieldName.startsWith("entries")) {
                        fieldName = fieldName.substring(8);
                    }
                    // The name must exist in the gl_voucher field map; an unknown name makes get
                    // return null and this call throws.
                    Class<?> fieldClass = allFields.get(fieldName).getPropertyType();
                    // A property type outside the six checked here adds no column, and the sort
                    // field is then silently left out of the layout.
                    if (fieldClass == String.class) {
                        fieldList.add(new Field(fieldName, DataType.StringType));
                    }else if (fieldClass == long.class || fieldClass == DynamicObject.class){
                        fieldList.add(new Field(fieldName, DataType.LongType));
                    }else if (fieldClass == Integer.class){
                        fieldList.add(new Field(fieldName, DataType.IntegerType));
                    }else if (fieldClass == BigDecimal.class){
                        fieldList.add(new Field(fieldName, DataType.BigDecimalType));
                    }else if (fieldClass == Date.class){
                        fieldList.add(new Field(fieldName, DataType.DateType));
                    }else if (fieldClass == Boolean.class) {
                        fieldList.add(new Field(fieldName, DataType.BooleanType));
                    }
                }
            }
        }

        return new RowMeta((Field[])fieldList.toArray(new Field[0]));
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    @Override
    public SubLedgerOutPutIndex getOutPutIndex() {
        return this.opIndex;
    }

    public DataSchema getDailySchema() {
        return this.dailySchema;
    }

    public DataSchema getPeriodSchema() {
        return this.periodSchema;
    }

    public DataSchema getYearSchema() {
        return this.yearSchema;
    }

    public DataSchema getBeginPeriodSchema() {
        return this.beginPeriodSchema;
    }

    /**
     * Replacing the meta does not rebuild the schemas or the output index made in the constructor.
     */
    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<Object> getSortEntry() {
        return sortEntry;
    }

    public DynamicObject getSelObj() {
        return selObj;
    }

    public void setSelObj(DynamicObject selObj) {
        this.selObj = selObj;
    }

    /**
     * These sets stay null until initQueryIds runs. plAcctIds stays null unless isSubstractPL is
     * set.
     */
    private Set<Long> mids = null;
    private Set<Long> ids = null;
    private Set<Long> plAcctIds = null;
    /**
     * Maps each account id in range to its master id, and is filled by initQueryIds.
     */
    private Map<Long, Long> acctID2MIDMap;

    private final String[] dailyGrp;
    private final String[] grp;
    
    private IAccountLevelTransfer accountLevelTransfer;
    private LoadingCache<Long, DynamicObject> vchTypeCache;
    public final int voucherDisplayLimit;
    
    /**
     * Resolves which account long numbers to query, then loads account id and master id pairs for
     * them. When exporting all, the filter's accounts are used as they are. Otherwise a filter
     * account is kept only if its long number starts with the chosen account's, or the chosen
     * account is kept if its long number starts with a filter account's. For example, filter
     * [1001, 2001] with chosen 1001.01 gives {1001.01}, while filter [1001.01] with chosen 1001
     * gives {1001.01}.
     */
    public void initQueryIds(boolean isExportAll, Object selectedObj) {
        acctID2MIDMap = new HashMap(128);
        // 查询框输入的科目
        Set<String> acctLongNums = new HashSet<>(16);
        Set<String> selectedLongNums = new HashSet<>(16);
        DynamicObjectCollection acctColl = qpRpt.getFilterInfo().getDynamicObjectCollection("account");
        if (acctColl != null) {
            acctColl.forEach(acct -> {
                selectedLongNums.add(acct.getString("longnumber"));
            });
        }
        if (isExportAll) {
            acctLongNums = selectedLongNums;
        } else {
            // selectedObj must be a DynamicObject with a "longnumber" when isExportAll is false,
            // otherwise this cast or call fails.
            String queryAcctLongNum = ((DynamicObject)selectedObj).getString("longnumber");
            if (selectedLongNums.isEmpty()) {
                acctLongNums.add(queryAcctLongNum);
            } else {
                for (String selectedLongNum : selectedLongNums) {
                    if (selectedLongNum.startsWith(queryAcctLongNum)) {
                        acctLongNums.add(selectedLongNum);
                    } if (queryAcctLongNum.startsWith(selectedLongNum)) {
                        // 这种需要重点考察是否不用过滤
                        acctLongNums.add(queryAcctLongNum);
                    }
                }
            }
        }
        // This is false only when exporting all with no account in the filter.
        isSelectedAccount = !isExportAll || CollectionUtils.isNotEmpty(acctColl);
        // 在账科目
        DataSet dataSet = null;
        
        // OLD queries history over the start to end periods and NEW asks the account facade at the
        // end period. Any other pattern runs both, logs both sets and throws on a mismatch, and
        // otherwise keeps the OLD result.
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            dataSet = RptAccountServiceHelper.queryHistoryAccountData(this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                    qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), "a.fid, a.fmasterid", acctLongNums, null);
        } else if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
            dataSet = accFacadeService.queryAllSubordinateWithHistory("id, masterid", 
                    this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                    qpRpt.getEndPeriod(), null, acctLongNums);
        } else {
            DataSet ds1 = RptAccountServiceHelper.queryHistoryAccountData(this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                    qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), "a.fid, a.fmasterid", acctLongNums, null);
            IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
            // The columns are aliased to fid and fmasterid so that both sets have matching column
            // names for the comparison.
            DataSet ds2 = accFacadeService.queryAllSubordinateWithHistory("id fid, masterid fmasterid", 
                    this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                    qpRpt.getEndPeriod(), null, acctLongNums);
            
            boolean isSame = DataSetHelper.compare(ds1, ds2);
            if (!isSame) {
                DataSetHelper.logDataSet("OLD_DATASET:", ds1);
                DataSetHelper.logDataSet("NEW_DATASET:", ds2);
                throw new KDBizException("account query interface check failed. ");
            }
            dataSet = ds1;
        }
        // Column 0 is the account id and column 1 is its master id. If an id repeats, the last
        // row's master id wins.
        dataSet.forEach(r -> {
            Long l = acctID2MIDMap.put(r.getLong(0), r.getLong(1));
        });

        if (qpRpt.isSubstractPL()) {
            plAcctIds = new HashSet<>(128);
            
            DataSet accountDS = null;
            if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
                // The OLD branch spans from the first period of the start period's year up to the
                // start period, while the NEW branch asks only at the start period.
                accountDS = RptAccountServiceHelper.queryHistoryAccountData(this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                        PeriodUtil.getCurYearMinPeriod(this.qpRpt.getStartPeriod()).getLong("id"), this.qpRpt.getStartPeriod(), "a.fid", acctLongNums, null);
            } else if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
                IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
                accountDS = accFacadeService.queryAllSubordinateWithHistory("id", 
                        this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                        qpRpt.getStartPeriod(), null, acctLongNums);
            } else {
                DataSet ds1 = RptAccountServiceHelper.queryHistoryAccountData(this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                        PeriodUtil.getCurYearMinPeriod(this.qpRpt.getStartPeriod()).getLong("id"), this.qpRpt.getStartPeriod(), "a.fid", acctLongNums, null);
                
                IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
                DataSet ds2 = accFacadeService.queryAllSubordinateWithHistory("id fid", 
                        this.qpRpt.getAllEntityOrgs(), this.qpRpt.getAccountTable(), 
                        qpRpt.getStartPeriod(), null, acctLongNums);
                
                boolean isSame = DataSetHelper.compare(ds1, ds2);
                if (!isSame) {
                    DataSetHelper.logDataSet("OLD_DATASET:", ds1);
                    DataSetHelper.logDataSet("NEW_DATASET:", ds2);
                    throw new KDBizException("account query interface check failed. ");
                }
                accountDS = ds1;
            }
            accountDS.forEach(r -> this.plAcctIds.add(r.getLong(0)));
        }

        // ids is the map's live key view. mids is a separate set, so master ids shared by several
        // account ids appear once.
        this.ids = this.acctID2MIDMap.keySet();
        this.mids = new HashSet<>(this.acctID2MIDMap.values());
    }

    public Set<Long> getAllQueryMids() {
        return this.mids;
    }

    public Set<Long> getAllQueryIds() {
        return this.ids;
    }

    public Set<Long> getAllPlAcctIds() {
        return this.plAcctIds;
    }

    /**
     * Translates the account id to its master id and then lets the level transfer pick the account
     * for that org. The result depends on initQueryIds having filled the map.
     */
    public Long getAcctIdOnLevel(Long orgID, Long acctID) {
        return getAccountLevelTransfer().transfer(orgID, acctID2MIDMap.get(acctID));
    }

    /**
     * A null selectedAcct leaves any existing transfer unchanged, so the lazy default is built
     * later if none was set.
     */
    public void setAccountLevelTransfer(DynamicObject selectedAcct) {
        if (selectedAcct != null) {
            this.accountLevelTransfer =  new DefaultAccountLevelTransfer(selectedAcct.getLong("id"));
        }
    }
    
    /**
     * Built once from the account table, end period and account level, and then reused for every
     * lookup.
     */
    public IAccountLevelTransfer getAccountLevelTransfer() {
        if (this.accountLevelTransfer == null) {
            this.accountLevelTransfer = new AccountLevelTransferLazy(this.qpRpt.getAccountTable(), 
                    this.qpRpt.getEndPeriod(), this.qpRpt.getAccountLevel());
        }
        return this.accountLevelTransfer;
    }

    /**
     * Created on first call and then reused. Entries load name and number, filtered to voucher
     * types visible to the report's orgs.
     */
    public LoadingCache<Long, DynamicObject> getVchTypeCache() {
        if (vchTypeCache == null) {
            vchTypeCache = GLUtil.getDyoLoadingCache("gl_vouchertype", "name, number", 500L, 
                    new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", qpRpt.getOrgs(), true)});
        }
        return vchTypeCache;
    }
    
    /**
     * Stays null until initQueryIds runs, so isSelectedAccount throws on unboxing if it is called
     * before then.
     */
    private Boolean isSelectedAccount;
    public boolean isSelectedAccount() {
        return this.isSelectedAccount;
    }

    // 凭证sql查询后的预估结果集的大小
    private int vchDataSetSize = -1;
    
    public int getVchDataSetSize() {
		return vchDataSetSize;
	}

	public void setVchDataSetSize(int vchDataSetSize) {
		this.vchDataSetSize = vchDataSetSize;
	}

}
