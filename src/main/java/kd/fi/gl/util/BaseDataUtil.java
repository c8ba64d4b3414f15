package kd.fi.gl.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.vo.NameHistoryVO;

/**
 * Look-ups of base data for the reports.
 */
public class BaseDataUtil {

    private BaseDataUtil() {
    }

    /**
     * Fills in the names each request asks for, read with its select fields (id and name); base
     * data keeps one name per object here, the name at every date.
     */
    public static void queryBaseDataByDate(Collection<NameHistoryVO> nameHistoryVOs) {
        for (NameHistoryVO vo : nameHistoryVOs) {
            if (vo.getAssIdNameMap().isEmpty()) {
                continue;
            }
            for (DynamicObject object : QueryServiceHelper.query(vo.getEntityId(), vo.getSelectFields(),
                    new QFilter[]{new QFilter("id", "in", vo.getAssIdNameMap().keySet())})) {
                vo.getAssIdNameMap().put(object.getLong("id"), object.getString("name"));
            }
        }
    }
}
