package kd.fi.gl.report.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The base of an account detail report built by a collector: it keeps the query parameter and,
 * when asked to (queryAccount), the queried accounts valid at the end period as tree nodes by id,
 * master id and number. A detail report works out its accounts itself and lays out its own rows
 * and summing schemas, so it has none of a balance report's summing levels (getSumSchema is null).
 */
public abstract class AbstractAccReportQuery implements IReportQuery {

    protected final QueryParamRpt qpRpt;
    private final Map<Object, Object> idMap = new HashMap<>();
    private final Map<Object, Object> masterIdMap = new HashMap<>();
    private final Map<Object, Object> accNumIdMap = new HashMap<>();

    protected AbstractAccReportQuery(QueryParamRpt qpRpt, boolean queryAccount) {
        this.qpRpt = qpRpt;
        if (queryAccount && qpRpt.getAccountList() != null) {
            try (DataSet accounts = RptAccountServiceHelper.queryAccountDataByEOrg(qpRpt, "id, masterid, number",
                    new QFilter("id", "in", qpRpt.getAccountList()))) {
                accounts.forEach(row -> {
                    TreeNode node = new TreeNode(row.getLong("id"));
                    node.setPropValue("number", row.getString("number"));
                    idMap.put(node.getId(), node);
                    masterIdMap.put(row.getLong("masterid"), node);
                    accNumIdMap.put(row.getString("number"), node);
                });
            }
        }
    }

    @Override
    public QueryParamRpt getQueryParam() {
        return qpRpt;
    }

    @Override
    public SumSchema getSumSchema() {
        return null;
    }

    @Override
    public Map<Object, Object> getIdMap() {
        return idMap;
    }

    @Override
    public Map<Object, Object> getMasterIdMap() {
        return masterIdMap;
    }

    /** A detail report reads only its own accounts: no others roll up into them. */
    @Override
    public Map<Object, Object> getAllMasterIdMap() {
        return new HashMap<>();
    }

    @Override
    public Map<Object, Object> getAccNumIdMap() {
        return accNumIdMap;
    }

    @Override
    public Collection<Object> getAccountFilterByFlex(String filterField, Collection<Object> srcAccountIds) {
        return srcAccountIds;
    }
}
