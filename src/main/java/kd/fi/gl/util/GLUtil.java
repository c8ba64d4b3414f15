package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Common helpers of the general ledger.
 */
public class GLUtil {

    private GLUtil() {
    }

    /** The field names of the data set, in order. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        List<String> cols = new ArrayList<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            cols.add(field.getName());
        }
        return cols;
    }

    /**
     * The general ledger's system parameter of the organisation (entity gl_sysparam), or null when
     * it is not set; "true" and "false" read as booleans.
     */
    public static Object getSystemParam(String key, long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("gl_sysparam", "value",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }
}
