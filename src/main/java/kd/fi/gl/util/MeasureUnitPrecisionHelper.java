package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The precision of quantities of a measure unit (bd_measureunits).
 */
public class MeasureUnitPrecisionHelper {

    private MeasureUnitPrecisionHelper() {
    }

    /** The unit's precision; -1 for an unknown unit. */
    public static int getMeasureUnitPrecision(Object measureUnitId) {
        DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "precision",
                new QFilter[]{new QFilter("id", "=", measureUnitId)});
        return unit == null ? -1 : unit.getInt("precision");
    }
}
