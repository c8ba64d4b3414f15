package kd.fi.gl.report.accbalance.v2.collect;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The org tree of the account balance report's org summary view: the long numbers (TreeNodeUtil)
 * of the query's orgs in the org view, and back.
 */
public class OrgTreeInfo {

    private final Map<Long, String> orgId2LongNum;
    private final Map<String, Long> longNum2OrgId = new HashMap<>();

    public OrgTreeInfo(long orgViewId, Set<Long> orgIds) {
        this.orgId2LongNum = TreeNodeUtil.getOrgLongNums(orgViewId, orgIds);
        orgId2LongNum.forEach((org, longNum) -> longNum2OrgId.put(longNum, org));
    }

    public String getLongNum(Long orgId) {
        return orgId2LongNum.get(orgId);
    }

    public Map<String, Long> getLongNum2OrgId() {
        return longNum2OrgId;
    }
}
