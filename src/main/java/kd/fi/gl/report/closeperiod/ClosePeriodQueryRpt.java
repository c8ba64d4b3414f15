/*
 * Builds the rows of a period-close query report: one parent row for each account book that
 * matches the org, books-type, period-type and period filters, each tagged with a close or check
 * status. Failed books also get child check-item rows. The status comes from the first source that
 * has data: close results cached under the page id, then a check-period map cached under the page
 * id, and otherwise the newest bd_closecheckitem log loaded in one batch for the listed books.
 * getResultDs turns one book row into child rows whose pid points at the parent's rowid, and the
 * report is tree-shaped through the pid and isgroupnode columns. query sets queryType, and
 * getColumns later reads it to relabel the status column, so the columns depend on query having
 * run first on the same instance.
 */
package kd.fi.gl.report.closeperiod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;
import kd.fi.gl.report.ReportUtils;

public class ClosePeriodQueryRpt extends AbstractReportListDataPlugin {
    /**
     * Status codes written to the status column. Close codes come from cached close results or
     * from bd_closecheckitem logs; check codes come from the cached check-period map.
     */
    private static final String CLOSE_SUCC = "b";
    private static final String CLOSE_FAIL = "c";
    private static final String CHECK_SUCC = "d";
    private static final String CHECK_FAIL = "e";
    /**
     * Maps table-head filter keys to a column name and type for
     * ReportUtils.tableHeadFilter2QFilters, so only the status, checkitem and dealfail columns can
     * be filtered.
     */
    private static final Map<String, Tuple<String, Class<?>>> cloumMap = new HashMap<>();

    static {
        cloumMap.put("status", Tuple.create("status", String.class));
        cloumMap.put("checkitem", Tuple.create("checkitem", String.class));
        cloumMap.put("dealfail", Tuple.create("dealfail", String.class));
    }

    /**
     * Set to "checkperiod" only when the status comes from cached check-period data. It is never
     * reset, so it keeps that value on later calls of this instance.
     */
    private String queryType;
    /**
     * Shared period-close cache. Keys are the page id plus "closeresult", "checkperiod" or
     * "viewall", or "CLOSE_PERIOD." plus a request id and org_bookstype.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
    /**
     * Returns every matching parent row joined with the child rows, ordered by booktype and then
     * rowid. Parent rows have pid 0, and isgroupnode is 1 only when the book's status is a
     * failure.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        QFilter orgQfilter = null;
        QFilter booksTypesQfilter = null;
        QFilter periodQfilter = null;
        FilterInfo filterInfo = param.getFilter();
        // Selected orgs filter the books by their ids; otherwise the custom param
        // "hasViewPermOrgs" is used, which defaults to an empty list.
        if(filterInfo.getDynamicObjectCollection("periodcloseorg")!=null) {
            DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("periodcloseorg");
            List<Long> orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            orgQfilter = new QFilter("org", "in", orgs);
        }else{
            List<Long> hasViewPermOrgList = (List)param.getCustomParam().getOrDefault("hasViewPermOrgs", Collections.emptyList());
           orgQfilter = new QFilter("org","in",hasViewPermOrgList);
        }
        // A zero books-type or period value means nothing was chosen, so that QFilter stays null
        // inside the filter array.
        if (filterInfo.getLong("bookscombo")!=0L) {
            Long booksTypes = filterInfo.getLong("bookscombo");
            booksTypesQfilter = new QFilter("bookstype", "in", booksTypes);
        }
        if (filterInfo.getLong("period")!=0L) {
            periodQfilter = new QFilter("curperiod", "=", filterInfo.getDynamicObject("period").getPkValue());
        }
        // The period type is always applied, so the periodtype filter value must be present.
        QFilter periodTypeQfilter = new QFilter("periodtype", "=",filterInfo.getDynamicObject("periodtype").getPkValue());
        // The book id is aliased as booktype, so the final sort on booktype groups rows by book.
        DataSet booksTypesDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "id booktype,bookstype,org,curperiod", new QFilter[] {orgQfilter, booksTypesQfilter,periodTypeQfilter, periodQfilter}, null);
        // The pageid custom param is required, because it prefixes every cache key read below.
        String pageId= param.getCustomParam().get("pageid").toString();

        Map<String,String> dealInfo = new HashMap<>();
        List<String> closeRsult = null;
        Map<String, kd.fi.gl.common.Tuple<Boolean, String>> checkPeriod = null;
        // Cached close results take precedence; the check-period cache is read only when no close
        // result is cached. Both fill dealInfo under the key "org_bookstype": org 100 with books
        // type 7 gives "100_7".
        String closeResultCache = cache.get(pageId + "closeresult");
        String checkPeriodCache = cache.get(pageId + "checkperiod");
        if(StringUtils.isNotEmpty(closeResultCache)) {
            closeRsult = (List) JSONUtils.cast(closeResultCache,List.class);
            if (!CollectionUtils.isEmpty(closeRsult)) {
                for (String cr : closeRsult) {
                    // Each entry is a Base64-serialized ClosePeriodResultInfo. If two entries
                    // share an org and books type, the later one's status wins.
                    ClosePeriodResultInfo info = (ClosePeriodResultInfo) SerializationUtils.deSerializeFromBase64(cr);
                    String key = info.getOrg() + "_" + info.getBooksType();
                    dealInfo.put(key, info.isSuccess() ? CLOSE_SUCC : CLOSE_FAIL);
                }
            }
        }else if(StringUtils.isNotEmpty(checkPeriodCache)){
            checkPeriod = (Map<String, kd.fi.gl.common.Tuple<Boolean, String>>)SerializationUtils.deSerializeFromBase64(checkPeriodCache);
            for (Map.Entry<String,kd.fi.gl.common.Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
                kd.fi.gl.common.Tuple<Boolean, String> value = entry.getValue();
                dealInfo.put(entry.getKey(), value.item1? CHECK_SUCC : CHECK_FAIL);
            }
            queryType="checkperiod";
        }

        // Row ids start at 1111, and this counter is passed to getResultDs, so parent and child
        // rows get distinct, increasing ids in the order they are created.
        AtomicLong rowId = new AtomicLong(1111L);
        String glBizAppId = BizAppServiceHelp.getAppIdByAppNumber("gl");
        // 批量查询校验项配置日志
        Map<String, DynamicObject> closeCheckItemMap = new HashMap<>();
        // 收集所有账簿的公司、账簿类型、期间信息
        java.util.Set<Long> companySet = new java.util.HashSet<>();
        java.util.Set<String> booktypeSet = new java.util.HashSet<>();
        java.util.Set<Long> periodSet = new java.util.HashSet<>();
        // The log batch is collected only when neither cache gave a status. Otherwise companySet
        // stays empty and no logs are loaded.
        if (dealInfo.isEmpty()) // 只有当不需要单独处理时才批量查询
        {
            // Iterates a copy so that booksTypesDataSet can still be read in the loop that builds
            // the rows.
            for (Row row : booksTypesDataSet.copy()) {
                companySet.add(row.getLong("org"));
                // The books type is turned into a string so it matches booktypeid, which the log
                // keys below read with getString.
                booktypeSet.add(String.valueOf(row.getLong("bookstype")));
                periodSet.add(row.getLong("curperiod"));
            }
        }
        
        if (!companySet.isEmpty()) {
            // 批量查询（in查询）
            QFilter batchCompanyFilter = new QFilter("company", "in", new java.util.ArrayList<>(companySet));
            QFilter batchBooktypeFilter = new QFilter("booktypeid", "in", new java.util.ArrayList<>(booktypeSet));
            QFilter batchPeriodFilter = new QFilter("period", "in", new java.util.ArrayList<>(periodSet));
            QFilter batchBizAppFilter = new QFilter("bizapp", "=", glBizAppId);
            DynamicObject[] batchResult = BusinessDataServiceHelper.load("bd_closecheckitem",
                    "optype,starttime,company,booktypeid,bizapp,period,closeresult,entryentity.checkitem,entryentity.menuid,"
                            + "entryentity.checkstate,entryentity.message,entryentity.formquery,entryentity.formnumber",
                    new QFilter[] { batchCompanyFilter, batchBooktypeFilter, batchPeriodFilter, batchBizAppFilter });
            // 每个公司、账簿类型、应用、期间只保留开始时间最新的日志
            for (DynamicObject item : batchResult) {
                // The key has the form company_booktypeid_bizapp_period, the same shape as the
                // lookup key built from a book row: org 100, books type 7 and period 55 give
                // "100_7_" + glBizAppId + "_55".
                String fullKey = item.getLong("company.id") + "_" + item.getString("booktypeid") + "_"
                        + item.getString("bizapp.id") + "_" + item.getLong("period.id");
                DynamicObject existing = closeCheckItemMap.get(fullKey);
                // Keeps the log with the latest starttime. When two logs have equal times, the one
                // loaded first stays.
                if (existing == null || item.getDate("starttime").after(existing.getDate("starttime"))) {
                    closeCheckItemMap.put(fullKey, item);
                }
            }
        }
        // Appends nine columns in this fixed order. The positions len to len+8 written below, and
        // the aliases getResultDs looks up, rely on this order.
        RowMeta newRowMeta = LogOperactionListutils.rowMetaAddField(booksTypesDataSet.getRowMeta(), "pid", DataType.LongType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "rowid", DataType.LongType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "isgroupnode", DataType.LongType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "status", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "checkitem", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "dealfail", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "formquery", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "formnumber", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "message", DataType.StringType);
        // 使用List收集所有行数据，最后一次性创建
        List<Object[]> rows = new ArrayList<>();
        for (Row row : booksTypesDataSet.copy()) {
            Row perRow = RowUtil.persist(row);
            Long org = row.getLong("org");
            Long bookstype = row.getLong("bookstype");
            // A cached status wins. The log is consulted only when no cached status exists for
            // this org and books type.
            String status = dealInfo.get(org + "_" + bookstype);
            if (StringUtils.isEmpty(status)) {
                // 使用批量查询的结果
                Long curperiod = row.getLong("curperiod");
                String closeItemKey = org + "_" + bookstype + "_" + glBizAppId + "_" + curperiod;
                DynamicObject closeItem = closeCheckItemMap.get(closeItemKey);
                if (closeItem != null) {
                    String optype = closeItem.getString("optype");
                    String closeResult = closeItem.getString("closeresult");
                    // Logs with optype "2" are ignored. Otherwise closeresult "3" maps to close
                    // failed and "2" to close succeeded, and any other value leaves the status
                    // empty.
                    if (!"2".equals(optype)) {
                        if ("3".equals(closeResult)) {
                            status = CLOSE_FAIL;
                        } else if ("2".equals(closeResult)) {
                            status = CLOSE_SUCC;
                        }
                    }
                }
            }
            // An empty status counts as success, so a book with no result at all shows as a plain
            // leaf row.
            boolean isSucc = StringUtils.isEmpty(status) || CLOSE_SUCC.equals(status) || CHECK_SUCC.equals(status);
            // 在原行数据后追加新增列
            Object[] rowValues = RowUtil.toArray(perRow);
            int len = rowValues.length;
            Object[] newValues = new Object[len + 9];
            System.arraycopy(rowValues, 0, newValues, 0, len);
            // Parent rows always have pid 0. The formquery, formnumber and message columns, and
            // dealfail, are left null on parent rows.
            newValues[len] = 0L; // pid
            newValues[len + 1] = rowId.getAndAdd(1L); // rowid
            newValues[len + 2] = isSucc ? 0L : 1L; // isgroupnode
            newValues[len + 3] = status; // status
            // A failed parent's checkitem column shows the "查看详情" label only when no viewall flag
            // is cached for the page.
            if (!isSucc && StringUtils.isEmpty(cache.get(pageId + "viewall"))) {
                newValues[len + 4] = ResManager.loadKDString("查看详情", "ClosePeriodQueryRpt_3", "fi-gl-report");
            }
            rows.add(newValues);
        }
        // 一次性创建DataSet
        booksTypesDataSet = Algo.create(this.getClass().getName()).createDataSet(rows.iterator(), newRowMeta);
        // Starts empty with the extended meta, so the union below works even when no child rows
        // are made.
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(Collections.emptyIterator(), booksTypesDataSet.getRowMeta());
        // Only one branch runs, chosen in the same priority as the status sources: cached close
        // results, then the cached check map, then the loaded logs.
        if (!CollectionUtils.isEmpty(closeRsult)) {
            for (String cr : closeRsult) {
                ClosePeriodResultInfo info = (ClosePeriodResultInfo) SerializationUtils.deSerializeFromBase64(cr);
                Long org = info.getOrg();
                Long bookstype = info.getBooksType();
                String orgAndBook = org + "_" + bookstype;
                String requestId = info.getRequestId();
                Long period = info.getPeriod();
                ClosePeriodInfo closePeriodInfo = info.getClosePeriodInfo();
                String formId = closePeriodInfo.getFormId();

                // Only failed close results get child rows. Their check items come from the
                // bd_closecheckitem data cached under closeKey.
                if (!info.isSuccess()) {
                    QFilter qf = new QFilter("company", "=", org);
                    // For the gl_accountbook form, the close-state lookup is narrowed to the
                    // account book found for this org and books type.
                    if ("gl_accountbook".equals(formId)) {
                        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(org, bookstype);
                        if (accountBookInfo != null) {
                            qf.and(new QFilter("accountbooks", "=", accountBookInfo.getId() + ""));
                        }
                    }

                    QFilter stateQf = new QFilter("closestate", "=", "2");
                    QFilter formIdQf = new QFilter("subsysformnum", "=", formId);
                    // Without a reach period, the period is taken from the form's curperiod for
                    // this org, and also for the type field when a books type is set. If no record
                    // is found or curperiod is 0, the result's own period is kept.
                    if (info.getReachPeriodId() == null || info.getReachPeriodId() == 0L) {
                        QFilter qfilter = new QFilter("org", "=", org);
                        if (bookstype != null) {
                            qfilter.and(new QFilter(closePeriodInfo.getTypeFieldName(), "=", bookstype));
                        }
                        DynamicObject collection = QueryServiceHelper.queryOne(formId, "curperiod", qfilter.toArray());
                        boolean havePeriod = (collection == null) || (collection != null && collection.getLong("curperiod") == 0L);
                        period = havePeriod ? period : collection.getLong("curperiod");
                    }
                    QFilter periodQf = new QFilter("period", "=", period);

                    // Only the earliest matching close state by closedate is used further on. If
                    // none matches, this result adds no children.
                    DynamicObjectCollection doc = QueryServiceHelper.query("gl_closestate", "id", new QFilter[]{qf, stateQf, periodQf, formIdQf}, "closedate asc");
                    if (doc.size() == 0) {
                        continue;
                    }
                    String closeKey = "CLOSE_PERIOD." + requestId + "_" + orgAndBook;
                    QFilter filter = new QFilter("id", "=", doc.get(0).getLong("id"));
                    QFilter[] filters = new QFilter[]{filter};
                    DynamicObjectCollection closestateColl = QueryServiceHelper.query("gl_closestate", "id, company, subsysformnum, accountbooks, period, thisclosetime,closedetails", filters);
                    if (closestateColl.size() == 0) {
                        return null;
                    }
                    // filterDs holds the parent row for this org and books type, and getResultDs
                    // copies it into each child row.
                    DataSet filterDs = booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);

                    String s = cache.get(closeKey);
                    if (StringUtils.isNotBlank(s)) {
                        // The cached value is a serialized bd_closecheckitem. Each entry in its
                        // entryentity becomes one child row, and a missing cache entry adds
                        // nothing.
                        DynamicObject sd = (DynamicObject) DataEntitySerializer.deSerializerFromString(s, EntityMetadataCache.getDataEntityType("bd_closecheckitem"));
                        DynamicObjectCollection checkItemColl = sd.getDynamicObjectCollection("entryentity");

                        if (checkItemColl.size() == 0) {
                            continue;
                        }
                        result = result.union(getResultDs(filterDs, checkItemColl, rowId));
                    }
                }
            }

        } else if (!CollectionUtils.isEmpty(checkPeriod)) {
            for (Map.Entry<String, kd.fi.gl.common.Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
                String org2bookstype = entry.getKey();
                // The key must have the form "org_bookstype", or parseLong throws; "100_7" gives
                // org 100 and books type 7.
                Long org = Long.parseLong(org2bookstype.split("_")[0]);
                Long bookstype = Long.parseLong(org2bookstype.split("_")[1]);
                // item2 holds a Base64-serialized entry collection. An empty item2 adds no child
                // rows for that book.
                if (StringUtils.isNotEmpty(entry.getValue().item2)) {
                    DynamicObjectCollection entryEntity = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(entry.getValue().item2);
                    DataSet filterDs = booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);
                    result = result.union(getResultDs(filterDs, entryEntity, rowId));
                }
            }
        } else if (!CollectionUtils.isEmpty(closeCheckItemMap)) {

            // 使用批量查询的结果
            for (Row row : booksTypesDataSet.copy()) {
                Long org = row.getLong("org");
                Long bookstype = row.getLong("bookstype");
                Long period = row.getLong("curperiod");
                String closeItemKey = org + "_" + bookstype + "_" + glBizAppId + "_" + period;
                DynamicObject existLog = closeCheckItemMap.get(closeItemKey);
                // Uses the same optype rule as the status step above. Only logs that have entries
                // add child rows.
                if (existLog != null && !"2".equals(existLog.getString("optype"))) {
                    DynamicObjectCollection checkItemColl = existLog.getDynamicObjectCollection("entryentity");
                    if (checkItemColl.size() > 0) {
                        DataSet filterDs = booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);
                        result = result.union(getResultDs(filterDs, checkItemColl, rowId));
                    }
                }
            }
        }
        //支持过滤
        if (StringUtils.isNotEmpty(cache.get(pageId + "viewall"))) {
            List<QFilter> qFilters = ReportUtils.tableHeadFilter2QFilters(filterInfo.getTableHeadFilterItems(), cloumMap);

            for (QFilter qFilter : qFilters) {
                result = result.filter(qFilter.toString());
            }
        }
        // Child row ids are always taken after all parent ids, so sorting by booktype and then
        // rowid places each book's parent row before its children.
        booksTypesDataSet = booksTypesDataSet.union(result).orderBy(new String[]{"booktype", "rowid"});
        return booksTypesDataSet;
    }


    /**
     * Joins the domain context URL and menuid with exactly one slash between them: a root ending
     * in "/" plus menuid "/x" gives the root without its trailing slash followed by "/x". menuid
     * must not be null, since startsWith is called on it.
     */
    private String getFailUrl(String menuid) {
        String rootUrl = UrlService.getDomainContextUrl();
        if (rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        if (menuid.startsWith("/")) {
            menuid = rootUrl + menuid;
        } else {
            menuid = rootUrl + "/" + menuid;
        }
        return menuid;
    }

    /**
     * Renames the status column caption to "检查结果" only when the last query used check-period data.
     * Every column is cast to ReportColumn while it is scanned.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        if ("checkperiod".equals(queryType)) {
            Iterator<AbstractReportColumn> it = columns.iterator();
            while (it.hasNext()) {
                ReportColumn column = (ReportColumn) it.next();
                if ("status".equals(column.getFieldKey())) {
                    column.setCaption(new LocaleString(ResManager.loadKDString("检查结果", "ClosePeriodQueryRpt_0", "fi-gl-report")));
                }
            }

        }
        return columns;
    }

    /**
     * Maps each field alias to its position in the row. If an alias appears twice, its last
     * position is kept.
     */
    private Map<String, Integer> getAllColumnIndex(RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        Map<String, Integer> indexs = new HashMap<>(fields.length);

        for (int i = 0; i < fields.length; i++) {
            indexs.put(fields[i].getAlias(), i);
        }

        return indexs;
    }

    /**
     * Builds child rows for one book. For every check item it writes one row per row of filterDs:
     * the parent's values are copied first, then overwritten with the check-item columns. pid
     * takes the parent's rowid, and rowid takes the next value from the shared counter. Items that
     * did not pass (checkstate other than "1") come first, and the stable sort keeps the original
     * order within each group. The result uses filterDs's meta, so it can be joined with the
     * parent rows.
     */
    private DataSet getResultDs(DataSet filterDs, DynamicObjectCollection entryentity, AtomicLong rowid) {
        // 使用List收集行数据，最后一次性创建DataSet
        List<Object[]> seqRows = new ArrayList<>();
        int length = filterDs.getRowMeta().getFields().length;
        // 未通过的检查项排在前面
        List<DynamicObject> entityList = entryentity.stream()
                .sorted(Comparator.comparing(entity -> "1".equals(entity.getString("checkstate")) ? 1 : 0))
                .collect(Collectors.toList());
        // Columns are found by alias, so filterDs must carry the nine columns appended in query.
        Map<String, Integer> allIndex = getAllColumnIndex(filterDs.getRowMeta());
        // 外层循环检查项，内层循环账簿行
        for (DynamicObject dyn : entityList) {
            // 为每个检查项创建一行
            Object[] newValues = new Object[length];
            for (Row row : filterDs.copy()) {
                Object[] rowValues = RowUtil.toArray(row);
                int len = rowValues.length;
                System.arraycopy(rowValues, 0, newValues, 0, len);
                // 基于rowValues设置其他列的值
                newValues[allIndex.get("checkitem")] = dyn.getString("checkitem");
                // The URL set here is always replaced by one of the labels below. Only a null
                // menuid matters at this point, since getFailUrl would throw on it.
                newValues[allIndex.get("dealfail")] = getFailUrl(dyn.getString("menuid"));
                newValues[allIndex.get("pid")] = row.getLong("rowid");
                newValues[allIndex.get("isgroupnode")] = 0;
                newValues[allIndex.get("rowid")] = rowid.getAndAdd(1L);
                newValues[allIndex.get("formquery")] = dyn.getString("formquery");
                newValues[allIndex.get("formnumber")] = dyn.getString("formnumber");
                newValues[allIndex.get("message")] = dyn.getString("message");
                // checkstate "1" shows "检查通过". Any other state shows "处理" when there is no message
                // and "查看详情" when there is one.
                if ("1".equals(dyn.getString("checkstate"))) {
                    newValues[allIndex.get("dealfail")] = ResManager.loadKDString("检查通过", "ClosePeriodQueryRpt_1", "fi-gl-report");
                } else {
                    if (StringUtils.isEmpty(dyn.getString("message"))) {
                        newValues[allIndex.get("dealfail")] = ResManager.loadKDString("处理", "ClosePeriodQueryRpt_2", "fi-gl-report");
                    } else {
                        newValues[allIndex.get("dealfail")] = ResManager.loadKDString("查看详情", "ClosePeriodQueryRpt_3", "fi-gl-report");
                    }
                }
                // The status, org, books type and period copied from the parent are cleared, so
                // child rows do not repeat the parent's status.
                newValues[allIndex.get("status")] = "";
                newValues[allIndex.get("org")] = 0L;
                newValues[allIndex.get("bookstype")] = 0L;
                newValues[allIndex.get("curperiod")] = 0L;
                seqRows.add(newValues);
            }
        }
        // 一次性创建DataSet
        DataSet ds = Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), filterDs.getRowMeta());
        return ds;
    }
}
