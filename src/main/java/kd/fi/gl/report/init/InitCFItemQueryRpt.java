/*
 * Builds the opening-balance cash-flow report. query resolves an account book from the org and
 * book-type filters, using the org's default book type when none is chosen. It then fills an
 * InitCashFlowQueryParam with book, currency and common-assist settings and hands it to
 * CashFlowParallelQuery. When no book is found, query returns an empty cash-flow item dataset
 * instead. getColumns inserts one column per common assist value source and hides currency columns
 * by reading the queryParam field, so it depends on query having run first.
 */
package kd.fi.gl.report.init;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.InitCashFlowQueryParam;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 初始化期初查询 实现 现金流量项目的初始化数据查询
 *
 */
public class InitCFItemQueryRpt extends AbstractReportListDataPlugin {

    private static final String ORG_ID_KEY = "org.id";
    private static final String BOOKTYPE_ID_KEY = "booktype.id";
    /**
     * Set by every query call and read by getColumns to decide which currency columns to hide;
     * query leaves it null when the account book cannot be resolved.
     */
    private CashFlowQueryParam queryParam;

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        queryParam = buildCashFlowQueryParam(reportQueryParam);
        if (queryParam != null) {
            CashFlowParallelQuery query = new CashFlowParallelQuery(queryParam);
            return query.execute();
        } else {
            // 返回空数据
            String select = "id,number,name,level,isleaf,type,parent,direction,isdealactivity,isexchangerate,isprefit";
            // The condition compares 1 with 1 using != and so matches no row, giving a dataset
            // that has the cash-flow item columns and is always empty.
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", select, new QFilter[] {new QFilter("1", "!=", "1", true)}, null);
        }
    }

    /**
     * Returns null only when no account book is found; otherwise it marks the param as a period
     * query of the gl_initcashflow entity with assist and common-assist display on. The populate
     * steps must keep this order: the currency step reads the local currency set by the book step,
     * and the common-assist step reads the parent org and book type set by the book step.
     */
    private CashFlowQueryParam buildCashFlowQueryParam(ReportQueryParam param) {
        AccountBookInfo accountBookInfo = parseAccountBookInfoFromQueryParam(param);
        if (accountBookInfo == null) {
            return null;
        }
        InitCashFlowQueryParam initCashFlowQueryParam = new InitCashFlowQueryParam();
        initCashFlowQueryParam.setQueryByPeriod(true);// 启用按期间查询
        initCashFlowQueryParam.setOrgType(OrgType.ENTITY);
        initCashFlowQueryParam.setEntityId("gl_initcashflow");
        initCashFlowQueryParam.setShowAssist(true);
        initCashFlowQueryParam.setQueryFromInit(true);//设置查询期初
        initCashFlowQueryParam.setShowComassist(true);
        // When the custom param has no outputflagvalue entry, false is used.
        initCashFlowQueryParam.setOutputFlagValue((Boolean)param.getCustomParam().getOrDefault("outputflagvalue", Boolean.FALSE));
        // 获取核算账簿信息
        populateAccountBookRefInfo(initCashFlowQueryParam, accountBookInfo);
        // 获取币别信息
        pupulateCurrencyRefInfo(initCashFlowQueryParam, param);
        // 处理common assist的valuesource
        populateComAssistValuesInfo(initCashFlowQueryParam, param.getFilter());
        return initCashFlowQueryParam;
    }

    /**
     * Maps the oricurrency custom param to currency settings. When it is absent, the report uses
     * the local currency with original currency off. "basecurrency" gives CurType.BASE with the
     * sync flag, and "allcurrency" gives CurType.ALL. Any other value is parsed as a currency id,
     * and a non-numeric string makes Long.parseLong throw NumberFormatException.
     */
    private void pupulateCurrencyRefInfo(InitCashFlowQueryParam initCashFlowQueryParam, ReportQueryParam param) {
        String currencyStr = (String) param.getCustomParam().get("oricurrency");
        if (currencyStr == null) {
            initCashFlowQueryParam.setCurrency(initCashFlowQueryParam.getCurLocal());// 设置本位币id
            initCashFlowQueryParam.setOriCurrencyEnabled(false);// 设置原币不启用
        } else {
            initCashFlowQueryParam.setOriCurrencyEnabled(true);
            // 本币或者全部币别
            if ("basecurrency".equals(currencyStr)) {
                initCashFlowQueryParam.setIsSynCurrency(true);
                initCashFlowQueryParam.setCurType(CurType.BASE);
            } else if ("allcurrency".equals(currencyStr)) {
                initCashFlowQueryParam.setIsAllCurrency(true);
                initCashFlowQueryParam.setCurType(CurType.ALL);
            } else {
                // else 必须为有效的币别的long字符串
                long currencyId = Long.parseLong(currencyStr);
                initCashFlowQueryParam.setCurrency(currencyId);
                // Compares the parsed id with the book's local currency: an id equal to curLocal
                // gives NATIVE, and any other id gives FOREIGN.
                initCashFlowQueryParam.setCurType(currencyId == initCashFlowQueryParam.getCurLocal() ? CurType.NATIVE : CurType.FOREIGN);
            }
        }
    }

    /**
     * A book type of 0 in the filter means none was chosen, so the org's default book type is used
     * instead; the caller treats a null result as no book.
     */
    private AccountBookInfo parseAccountBookInfoFromQueryParam(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        long orgId = filter.getLong(ORG_ID_KEY);
        long bookTypeId = filter.getLong(BOOKTYPE_ID_KEY);
        if (bookTypeId == 0L) {
            bookTypeId = getBookTypeIdFromDefault(orgId);
        }
        return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
    }

    private long getBookTypeIdFromDefault(long orgId) {
        AccountBookInfo defaultBookFromAccSys = AccSysUtil.getDefaultBookFromAccSys(orgId);
        // Returns 0 when the org has no default book, and the book lookup then runs with book type
        // 0.
        return defaultBookFromAccSys != null ? defaultBookFromAccSys.getBookTypeId() : 0L;
    }

    /**
     * The book's org becomes both the parent org and the only filtered child org. The account
     * table is the one in force for the book's cash-init period. Start and end period are both the
     * effective cash-init period, so only the opening period is read.
     */
    private void populateAccountBookRefInfo(InitCashFlowQueryParam initCashFlowQueryParam, AccountBookInfo accountBookInfo) {
        // 组织
        initCashFlowQueryParam.setPorg(accountBookInfo.getOrgId());
        initCashFlowQueryParam.setFilteredChildOrg(Sets.newHashSet(accountBookInfo.getOrgId()));
        // 账簿类型
        initCashFlowQueryParam.setBookType(accountBookInfo.getBookTypeId());
        // 科目表id
        long curPeriodAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(accountBookInfo.getOrgId(),
            accountBookInfo.getBookTypeId(), accountBookInfo.getCashinitPeriodId());
        initCashFlowQueryParam.setAccountTable(curPeriodAccountTableId);
        // 本币
        initCashFlowQueryParam.setCurLocal(accountBookInfo.getBaseCurrencyId());
        // 项目级别最大值
        int itemMaxLevel = GLUtil.getCFItemMaxLevel(accountBookInfo.getOrgId());
        initCashFlowQueryParam.setItemLevel(itemMaxLevel);
        initCashFlowQueryParam.setStartPeriod(accountBookInfo.getEffectiveCashInitPeriodId());
        initCashFlowQueryParam.setEndPeriod(accountBookInfo.getEffectiveCashInitPeriodId());
        initCashFlowQueryParam.setOrgViewId(AccSysUtil.getMainViewByOrgAndBT(accountBookInfo.getOrgId(),
            accountBookInfo.getBookTypeId()));
        ICommonAssistService commonAssistService = (ICommonAssistService) BDGLServiceFactory.getService(ICommonAssistService.class);
        Table<Long, Long, CommonAssistGroup> assistGroup = commonAssistService.batchGetGroup(
            Collections.singleton(accountBookInfo.getOrgId()), Collections.singleton(accountBookInfo.getBookTypeId()),
            GroupOption.COMMON);
        // The group table is requested for exactly one org and one book type, and the first group
        // in it is taken as the book's common assist group.
        initCashFlowQueryParam.setCommonAssistGroup(assistGroup.values().iterator().next());
    }

    /**
     * For each common assist value source of the book, in order, adds a tuple keyed comassistN
     * (1-based) holding the single id read from the filter field comassistN.id. For example, two
     * sources yield comassist1 and comassist2.
     */
    private void populateComAssistValuesInfo(InitCashFlowQueryParam initCashFlowQueryParam, FilterInfo filter) {
        List<String> comAssistValSource = CommonAssistUtil.getComAssistValSource(initCashFlowQueryParam.getPorg(),
            initCashFlowQueryParam.getBookType());
        for (int i = 1; i <= comAssistValSource.size(); i++) {
            String comassistKey = "comassist" + i;
            initCashFlowQueryParam.getComAssistValsList().add(new Tuple2(comassistKey, Collections.singleton(filter.getLong(comassistKey + ".id"))));
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Org and book type are taken directly from the filter items here, not through the
        // default-book fallback used by query.
        List<AbstractReportColumn> cols = super.getColumns(columns);
        Long org = null;
        Long booksType = null;
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            if (ORG_ID_KEY.equals(propName)) {
                org = (Long) item.getValue();
            } else if (BOOKTYPE_ID_KEY.equals(propName)) {
                booksType = (Long) item.getValue();
            }
        }
        List<String> comassist = CommonAssistUtil.getComAssistValSource(org, booksType);
        int i = 1;
        int index = 2;
        for (String s : comassist) {
            String entity = "";
            // For assistant data detail sources, only the text before the first dash is the entity
            // id; a source "bos_assistantdata_detail-x" gives entity bos_assistantdata_detail.
            if (s.startsWith("bos_assistantdata_detail")){
                String[] split = s.split("-");
                entity = split[0];
            }else {
                entity = s;
            }
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(CommonAssistUtil.getComAssistEntityName(org, booksType, s)));
            column.setEntityId(entity);
            // getComassistField(1), (2) and so on follow the same 1-based order as the comassistN
            // keys built in populateComAssistValuesInfo.
            column.setFieldKey(CommonAssistUtil.getComassistField(i++));
            column.setFieldType("basedata");
            // index starts at 2 and grows by one each time, so the new columns keep source order
            // right after the first two existing columns.
            cols.add(index++, column);
        }
        // 根据逻辑控制是否隐藏
        for (AbstractReportColumn col : cols) {
            // Every column is cast to ReportColumn to read its field key.
            ReportColumn reportColumn = (ReportColumn)col;
            switch (reportColumn.getFieldKey()) {
                case "currencyid":
                    // The currency id column shows only when original currency is on and all
                    // currencies are reported together (never without a book).
                    boolean showCurrency = queryParam != null && queryParam.isOriCurrencyEnabled() && queryParam.getCurType() == CurType.ALL;
                    reportColumn.setHide(!showCurrency);
                    break;
                case "yearamountfor":
                    // The original amount column shows for a single native or foreign currency and
                    // for all currencies, but not for base currency or when original currency is
                    // off, nor without a book.
                    boolean showAmountFor = queryParam != null && queryParam.isOriCurrencyEnabled() && queryParam.getCurType() != CurType.BASE;
                    reportColumn.setHide(!showAmountFor);
                    break;
                default:
                    break;
            }
        }
        return cols;
    }
}
