package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;

/**
 * The common-assist table of one org and books type (entity gl_comassisttable): the common assists
 * its books keep, one entry each; the entry with seq N is kept in the column comassistN.
 */
public class ComAssistTable {

    private final List<CommonAssist> commonAssists;

    private ComAssistTable(List<CommonAssist> commonAssists) {
        this.commonAssists = commonAssists;
    }

    /** The table of that org and books type; empty when none is set up. */
    public static Optional<ComAssistTable> get(long orgId, long bookTypeId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("gl_comassisttable",
                "id,entryentity.seq seq,entryentity.name name,entryentity.valuesource valuesource",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)}, "entryentity.seq");
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        List<CommonAssist> assists = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getString("name") != null) {
                assists.add(new CommonAssist("comassist" + row.getInt("seq"), row.getString("name"),
                        row.getString("valuesource")));
            }
        }
        return Optional.of(new ComAssistTable(assists));
    }

    /** The table of that org and books type, without common assists when none is set up. */
    public static ComAssistTable load(long orgId, long bookTypeId) {
        return get(orgId, bookTypeId).orElseGet(() -> new ComAssistTable(new ArrayList<>()));
    }

    public List<CommonAssist> getCommonAssists() {
        return commonAssists;
    }
}
