package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.common.RptUtil;

/**
 * The assist groups a report reads by one assist dimension: each group (assisthg) with its value of
 * that dimension (assval), from the assist values of the groups (gl_assist_bd for base data,
 * gl_assist_txt for text).
 */
public class RptAssgrpFilter {

    private static final String TYPE_BASE_LONG = "type_base_long";

    private RptAssgrpFilter() {
    }

    /**
     * The groups with a value of the flex field among the given values (all values when none are
     * given, or when the values form a tree: a parent value stands for the values below it), kept
     * only where they also hold one of the values chosen for each filtered dimension of assistMap
     * (flex field to value kind and chosen values; no values chosen filters nothing).
     */
    public static DataSet queryAssistSet(String flexField, Set<Long> values,
            Map<String, Tuple2<String, Set<Object>>> assistMap) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("asstype", "=", flexField));
        String valueEntity = RptUtil.fillAssistTypeName(flexField);
        boolean tree = valueEntity != null && EntityMetadataCache.getDataEntityType(valueEntity).getProperty("parent") != null;
        if (!values.isEmpty() && !tree) {
            filters.add(new QFilter("assval", "in", values));
        }
        DataSet groups = QueryServiceHelper.queryDataSet(RptAssgrpFilter.class.getName(), "gl_assist_bd",
                "hg assisthg, assval", filters.toArray(new QFilter[0]), null);
        for (Map.Entry<String, Tuple2<String, Set<Object>>> item : assistMap.entrySet()) {
            Set<Object> chosen = item.getValue().t2;
            if (chosen == null || chosen.isEmpty()) {
                continue;
            }
            String entity = TYPE_BASE_LONG.equals(item.getValue().t1) ? "gl_assist_bd" : "gl_assist_txt";
            DataSet passing = QueryServiceHelper.queryDataSet(RptAssgrpFilter.class.getName(), entity, "hg",
                    new QFilter[]{new QFilter("asstype", "=", item.getKey()), new QFilter("assval", "in", chosen)}, null);
            groups = groups.join(passing, JoinType.INNER).on("assisthg", "hg")
                    .select(new String[]{"assisthg", "assval"}).finish();
        }
        return groups;
    }
}
