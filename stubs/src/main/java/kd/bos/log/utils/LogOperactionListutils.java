/*
 * Stand-in for the platform's operation-log list helpers (kd.bos.log.utils): only the row meta
 * helper that report plug-ins use to extend a data set's fields.
 */
package kd.bos.log.utils;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class LogOperactionListutils {

    private LogOperactionListutils() {
    }

    /** A new row meta: the fields of rowMeta followed by one field of that name and type. */
    public static RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType dataType) {
        Field[] fields = rowMeta.getFields();
        Field[] newFields = Arrays.copyOf(fields, fields.length + 1);
        newFields[fields.length] = new Field(fieldName, dataType);
        return new RowMeta(newFields);
    }
}
