/*
 * Stand-in for the finance base-data module (kd.fi.bd): the common-assist groups over the entity
 * store, one per common-assist table (gl_comassisttable), whose entry of seq n is the assist kept
 * in the column comassistn.
 */
package kd.fi.bd.service.comassist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;

public class CommonAssistServiceImpl implements ICommonAssistService {

    @Override
    public CommonAssistGroup getGroup(String groupId) {
        if (groupId == null || groupId.trim().isEmpty()) {
            return new CommonAssistGroup(new ArrayList<>());
        }
        return group(new QFilter("id", "=", Long.valueOf(groupId.trim())));
    }

    @Override
    public Table<Long, Long, CommonAssistGroup> batchGetGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds,
            GroupOption option) {
        Table<Long, Long, CommonAssistGroup> groups = HashBasedTable.create();
        for (Long orgId : orgIds) {
            for (Long bookTypeId : bookTypeIds) {
                groups.put(orgId, bookTypeId,
                        group(new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)));
            }
        }
        return groups;
    }

    /** The assists of the table that passes the filters; none when no table does. */
    private static CommonAssistGroup group(QFilter... filters) {
        List<QFilter> all = new ArrayList<>(List.of(filters));
        all.add(new QFilter("entryentity.seq", ">", 0));
        List<CommonAssist> fields = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_comassisttable",
                "entryentity.seq seq, entryentity.name name, entryentity.valuesource valuesource",
                all.toArray(new QFilter[0]), "entryentity.seq")) {
            fields.add(new CommonAssist("comassist" + row.getInt("seq"), row.getString("name"),
                    row.getString("valuesource")));
        }
        return new CommonAssistGroup(fields);
    }
}
