package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.fi.gl.util.GLUtil;

/**
 * Helpers shared by the report plug-ins.
 */
public class ReportUtils {

    private ReportUtils() {
    }

    /** The field names of the data set, in order. */
    public static List<String> getDataSetCols(DataSet dataSet) {
        return GLUtil.getDataSetCols(dataSet);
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
}
