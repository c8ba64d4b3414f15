/*
 * Stand-in for the finance base-data module (kd.fi.bd): the common-assist groups over the entity
 * store, one per common-assist table (gl_comassisttable), whose entry of seq n is the assist kept
 * in the column comassistn.
 */
package kd.fi.bd.service.comassist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;

public class CommonAssistServiceImpl implements ICommonAssistService {

    @Override
    public CommonAssistGroup getGroup(String groupId) {
        List<CommonAssist> fields = new ArrayList<>();
        if (groupId != null && !groupId.trim().isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("gl_comassisttable",
                    "entryentity.seq seq, entryentity.name name, entryentity.valuesource valuesource",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(groupId.trim())),
                            new QFilter("entryentity.seq", ">", 0)}, "entryentity.seq")) {
                fields.add(new CommonAssist("comassist" + row.getInt("seq"), row.getString("name"),
                        row.getString("valuesource")));
            }
        }
        return new CommonAssistGroup(fields);
    }
}
