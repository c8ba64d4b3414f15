/*
 * Stand-in for the finance base-data module (kd.fi.bd): the common-assist groups over the entity
 * store (bd_commonassistgroup: organisation, book type and one fieldentry row per assist, whose
 * seq n makes the key comassistn).
 */
package kd.fi.bd.service.comassist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;

public class CommonAssistServiceImpl implements ICommonAssistService {

    private static final String ENTITY = "bd_commonassistgroup";

    @Override
    public CommonAssistGroup getGroup(String groupId) {
        if (groupId == null || groupId.trim().isEmpty()) {
            return new CommonAssistGroup(new ArrayList<>());
        }
        return group(new QFilter("id", "=", Long.valueOf(groupId.trim())));
    }

    @Override
    public CommonAssistGroup getGroup(Collection<Long> orgIds, long bookTypeId) {
        return group(new QFilter("org", "in", orgIds).and(new QFilter("booktype", "=", bookTypeId)));
    }

    /** The assists of the groups that pass the filter; where groups share a position, the first names it. */
    private static CommonAssistGroup group(QFilter filter) {
        Map<Integer, CommonAssistGroup.Field> fields = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "fieldentry.seq seq, fieldentry.name name, fieldentry.valuesource.number valuesource",
                new QFilter[]{filter, new QFilter("fieldentry.seq", ">", 0)}, "fieldentry.seq")) {
            int seq = row.getInt("seq");
            fields.putIfAbsent(seq, new CommonAssistGroup.Field("comassist" + seq, row.getString("name"),
                    row.getString("valuesource")));
        }
        return new CommonAssistGroup(new ArrayList<>(fields.values()));
    }
}
