/*
 * Stand-in for the platform's query service (kd.bos.servicehelper): entity queries over the
 * stand-in store, as data sets or as plain DynamicObjects whose properties are the selected fields
 * (named by alias, or by the path as written). See kd.bos.orm.StandInQuery for select lists,
 * filters and order by. A top of -1 (or any value <= 0) gives all rows.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.StandInQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return StandInQuery.select(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters,
                orderBys, top, false).toDataSet(algoKey);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return StandInQuery.select(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters,
                orderBys, top, false).toPlainCollection();
    }

    /** The same as query(entityName, ...); the algo key only names the query. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The keys of the entities that pass the filters, each once. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return StandInQuery.primaryKeys(EntityMetadataCache.getDataEntityType(entityName), filters, orderBys, top);
    }
}
