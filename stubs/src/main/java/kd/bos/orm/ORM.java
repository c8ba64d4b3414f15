/*
 * Stand-in for the platform's ORM (kd.bos.orm): entity queries as data sets (see StandInQuery for
 * select lists, filters and order by). An entity type set with setDataEntityType is used for that
 * entity name by this ORM instead of the one from the metadata files.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {

    private final Map<String, DynamicObjectType> entityTypes = new HashMap<>();

    protected ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Uses that type for the entity name in this ORM's queries. */
    public void setDataEntityType(String entityName, IDataEntityType dataEntityType) {
        entityTypes.put(entityName.toLowerCase(Locale.ROOT), (DynamicObjectType) dataEntityType);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    /** top <= 0 gives all rows. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return StandInQuery.select(entityType(entityName), selectFields, filters, orderBys, top, false)
                .toDataSet(algoKey);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithDistinctable distinctable) {
        return StandInQuery.select(entityType(entityName), selectFields, filters, orderBys, top,
                distinctable != null && distinctable.isDistinct()).toDataSet(algoKey);
    }

    /** The data set's rows as plain DynamicObjects, one property per field. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(RowUtil.toArray(row));
        }
        return new StandInQuery.Result("dataset", rowMeta.getFieldNames(), rowMeta.getDataTypes(), rows)
                .toPlainCollection();
    }

    private DynamicObjectType entityType(String entityName) {
        DynamicObjectType type = entityTypes.get(entityName.toLowerCase(Locale.ROOT));
        return type != null ? type : EntityMetadataCache.getDataEntityType(entityName);
    }
}
