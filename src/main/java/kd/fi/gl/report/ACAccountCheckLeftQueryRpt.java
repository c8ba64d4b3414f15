/*
 * Queries general-ledger balance rows (gl_balance) for one organization, book type, account table
 * and an optional currency, limited to a resolved set of account master ids and joined to flexible
 * dimensions. It then keeps only rows where at least one returned column is non-zero. `query`
 * stores the request filter in `filterInfo`, which `getColumns` later reads, so columns are built
 * correctly only after `query` has run. Any failure is turned into a `KDBizException`.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.util.ACAccountCheckHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

public class ACAccountCheckLeftQueryRpt extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(ACAccountCheckLeftQueryRpt.class);
    private FilterInfo filterInfo;

    private final IReciprocalService reciprocalService = (IReciprocalService) GLServiceFactory.getService(IReciprocalService.class);

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        try {
            // Kept on the instance because `getColumns` has no other access to the request filter.
            this.filterInfo = param.getFilter();
            PerformanceWatch watch = new PerformanceWatch(ACAccountCheckLeftQueryRpt.class, "ACAccountCheckLeftQueryRpt_query", false);
            watch.start("=====queryLeftHgIDsFast==");
            DataSet dataSet = this.queryLeftHgIDsFast(param);

            // Builds an OR of non-zero tests over every column, so a row is dropped only when all
            // its columns are zero. For example, columns debit and credit give "debit !=0  or
            // credit !=0 ".
            List<String> dataSetCols = GLUtil.getDataSetCols(dataSet);
            StringBuilder colFilter = new StringBuilder();
            int colSize = dataSetCols.size();
            for (int i = 0; i < colSize; i++) {
                colFilter.append(dataSetCols.get(i)).append(" !=0 ");
                if (i != colSize - 1) {
                    colFilter.append(" or ");
                }
            }
            // The timing covers the balance query and the building of the filter text, not the
            // filtering done on return.
            watch.stop();
            String show = watch.show();
            LOG.info("======ACAccountCheckLeftQueryRpt_watchShorw:{}======", show);
            return dataSet.filter(colFilter.toString());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            String errorMsg = ResManager.loadKDString("该科目还未结束往来余额初始化。", "ACAccountCheckLeftQueryRpt_0", "fi-gl-report");
            // Only the localized message under key ACAccountCheckLeftQueryRpt_0 is passed on with
            // its own text. Every other exception, including a non-numeric currency id, is wrapped
            // as a system error.
            if (e.getMessage() != null && e.getMessage().equals(errorMsg)) {
                throw new KDBizException(e.getMessage());
            }
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // Returns a data set with one boolean column, totalRow, and no rows.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("totalRow", DataType.BooleanType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        return batchByDSBuilder.build();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The accountancy-type columns depend on `filterInfo`, which is set only in `query`.
        ACAccountCheckHelper.createAccountancyTypeColumns(columns == null ? new ArrayList<>() : columns, this.filterInfo);
        return columns;
    }

    private DataSet queryLeftHgIDsFast(ReportQueryParam param) {
        // Parse filter parameter from report query
        FilterInfo filter = param.getFilter();
        long org = filter.getLong("org");
        long bookTypeId = filter.getLong("booktype");
        long accountTableId = filter.getLong("accounttable");

        // Build query filters
        List<QFilter> queryFilters = new ArrayList<>(8);
        queryFilters.add(new QFilter("org", "=", org));
        queryFilters.add(new QFilter("booktype", "=", bookTypeId));
        queryFilters.add(new QFilter("accounttable", "=", accountTableId));
        String currencyId = filter.getString("currency");
        // "allcurrency" and "basecurrency" mean no currency restriction. Any other value must
        // parse as a long id, or `Long.valueOf` throws.
        if (!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId)) {
            queryFilters.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
        }

        // Add account filter
        QueryParamRpt rptParam = new QueryParamRpt(param.getFilter());
        long tick = System.currentTimeMillis();
        // Account master ids are resolved from the full report filter through `QueryParamRpt`. The
        // elapsed time is logged because this lookup runs before the main query.
        Set<Long> acctmasterIds = SubsiDiaryHelper.getAcctMasterIdsNew(rptParam);
        queryFilters.add(new QFilter("account", "in", acctmasterIds));
        LOG.info("SubsiDiaryHelper.getAcctMasterIdsNew cost:{}ms",System.currentTimeMillis() - tick);

        // Build JOIN orm statement
        int groupSizeLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.report.acaccountcheck.groupsizelimit", 10000);
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", param, OrmJoinType.FORCE_INNER, true);
        List<String> selectList = flexDynamicOrmVO.getSelectFields();
        // Each select entry may carry an alias after a space, so only the part before the space is
        // sorted on. For example, "account.number num" becomes "account.number desc", and all
        // entries are joined with ", ".
        String orderby = selectList.stream().map(s -> s.split(" ")[0]).map(assval -> assval + " desc").collect(Collectors.joining(", "));
        ORM orm = ORM.create();
        // Registers the joined entity type from the builder so the flexible-dimension select
        // fields and filters resolve against gl_balance.
        orm.setDataEntityType("gl_balance", flexDynamicOrmVO.getMainEntityType());
        // The builder's dimension filters are ANDed after the org, book, account table, currency
        // and account filters.
        queryFilters.addAll(flexDynamicOrmVO.getFilters());
        return orm.queryDataSet(ACAccountCheckLeftQueryRpt.class.getName(), "gl_balance", String.join(",", selectList), queryFilters.toArray(new QFilter[0]), orderby, groupSizeLimit, WithDistinctable.get());
    }

}
