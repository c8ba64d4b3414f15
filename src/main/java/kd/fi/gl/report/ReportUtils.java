package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.GLUtil;

/**
 * Helpers shared by the report plug-ins.
 */
public class ReportUtils {

    private ReportUtils() {
    }

    /**
     * The range cut by fiscal year: for each year from the start to the end period, its first and
     * last period within the range.
     */
    public static List<Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> generatePeriodTupleByYear(long startPeriodId,
            long endPeriodId) {
        Map<Integer, Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> byYear = new LinkedHashMap<>();
        for (SubsidiaryPeriod period : SubsidiaryReportDatasetBuilder.initPeriodMap(startPeriodId, endPeriodId).values()) {
            Tuple<SubsidiaryPeriod, SubsidiaryPeriod> year = byYear.get(period.getPeriodyear());
            byYear.put(period.getPeriodyear(), Tuple.create(year == null ? period : year.item1, period));
        }
        return new ArrayList<>(byYear.values());
    }

    /** The data set with a text column periodyear holding the year. */
    public static DataSet addPeriodYearField(DataSet dataSet, int year) {
        return dataSet.addField("'" + year + "'", "periodyear");
    }

    /** The field names of the data set, in order. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return GLUtil.getDataSetCols(dataSet);
    }

    /**
     * Whether the org's reports show balances on the side of the account's direction (general
     * ledger parameter showbyactdc) rather than by their sign.
     */
    public static boolean getShowByActDCSysParam(long orgId) {
        return Boolean.TRUE.equals(GLUtil.getSystemParam("showbyactdc", orgId));
    }

    /** The field names of the data set, in order, as a list the caller may change. */
    public static List<String> getSetField(DataSet dataSet) {
        return new ArrayList<>(GLUtil.getDataSetCols(dataSet));
    }

    /**
     * Projects a summed data set onto the fields of the set it was summed from, in their order:
     * fields the sums have pass through by name, the others get a typed zero (0L, 0, 0.0, '' or
     * false; null for other types) so that the result can be unioned with the original set.
     */
    public static DataSet gainSumSetHelper(DataSet sumSet, Field[] oldFields) {
        List<String> sumCols = new ArrayList<>();
        for (String col : getDataSetCols(sumSet)) {
            sumCols.add(col.toLowerCase());
        }
        List<String> select = new ArrayList<>(oldFields.length);
        for (Field field : oldFields) {
            String name = field.getName().toLowerCase();
            if (sumCols.contains(name)) {
                select.add(name);
                continue;
            }
            DataType type = field.getDataType();
            String zero = "null";
            if (type instanceof LongType) {
                zero = "0L";
            } else if (type instanceof IntegerType) {
                zero = "0";
            } else if (type instanceof BigDecimalType) {
                zero = "0.0";
            } else if (type instanceof StringType) {
                zero = "''";
            } else if (type instanceof BooleanType) {
                zero = "false";
            }
            select.add(zero + " " + name);
        }
        return sumSet.select(select.toArray(new String[0]));
    }

    /**
     * The report grid's column (table head) filters as query filters: each item whose key the map
     * names becomes a filter on the mapped property (item1), its value converted to the mapped type
     * (item2: String as text, BigDecimal, Long and Integer from their text) and compared by the item's
     * compare type, a QCP operator; "like" and "not like" match the text anywhere in the value
     * unless it holds a '%' itself. Items of keys the map doesn't name are left out. E.g. key
     * "sendbillno" mapped to ("billno", String.class) with value "TZ-01" and compare type "like"
     * gives billno like '%TZ-01%'.
     */
    public static List<QFilter> tableHeadFilter2QFilters(List<FilterItemInfo> tableHeadFilters,
            Map<String, Tuple<String, Class<?>>> fieldMap) {
        List<QFilter> filters = new ArrayList<>();
        if (tableHeadFilters == null) {
            return filters;
        }
        for (FilterItemInfo item : tableHeadFilters) {
            Tuple<String, Class<?>> field = fieldMap.get(item.getPropName());
            if (field == null) {
                continue;
            }
            String cp = item.getCompareType() == null ? QCP.equals : item.getCompareType().trim().toLowerCase();
            Object value = item.getValue();
            if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
                filters.add(new QFilter(field.item1, cp, null));
            } else if (QCP.like.equals(cp) || QCP.not_like.equals(cp)) {
                String text = String.valueOf(value);
                filters.add(new QFilter(field.item1, cp, text.contains("%") ? text : "%" + text + "%"));
            } else if (value instanceof Collection) {
                List<Object> values = new ArrayList<>();
                for (Object one : (Collection<?>) value) {
                    values.add(headFilterValue(one, field.item2));
                }
                filters.add(new QFilter(field.item1, cp, values));
            } else {
                filters.add(new QFilter(field.item1, cp, headFilterValue(value, field.item2)));
            }
        }
        return filters;
    }

    private static Object headFilterValue(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return value.toString();
        } else if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type == Long.class) {
            return Long.valueOf(text);
        } else if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        return value;
    }
}
