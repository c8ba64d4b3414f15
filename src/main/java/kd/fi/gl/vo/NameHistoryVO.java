package kd.fi.gl.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request for the names of base-data objects as they were on a date (the name-control date):
 * the entity, the org whose data it is, the fields to read (id and the name aliased name) and the
 * ids; BaseDataUtil.queryBaseDataByDate fills in each id's name.
 */
public class NameHistoryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityId;
    private long orgId;
    private final String selectFields;
    private Date nameCtrlDate;
    private final Map<Long, String> assIdNameMap = new LinkedHashMap<>();

    /** A request of no entity yet: only the org and the name-control date, set afterwards. */
    public NameHistoryVO() {
        this(null, 0L, null, null);
    }

    public NameHistoryVO(String entityId, long orgId, String selectFields, Date nameCtrlDate) {
        this.entityId = entityId;
        this.orgId = orgId;
        this.selectFields = selectFields;
        this.nameCtrlDate = nameCtrlDate;
    }

    /** Asks for the name of the object (none for no id); its name is null until filled in. */
    public void addAssId(Long id) {
        if (id != null) {
            assIdNameMap.putIfAbsent(id, null);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Date getNameCtrlDate() {
        return nameCtrlDate;
    }

    public void setNameCtrlDate(Date nameCtrlDate) {
        this.nameCtrlDate = nameCtrlDate;
    }

    /** The names by id. */
    public Map<Long, String> getAssIdNameMap() {
        return assIdNameMap;
    }
}
