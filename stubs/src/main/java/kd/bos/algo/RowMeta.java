/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the ordered fields of a data set.
 * Field names are matched without regard to case, as the platform's expressions are.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            indexes.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] names, DataType[] dataTypes) {
        this(RowMetaFactory.createRowMeta(names, dataTypes).fields);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** The field's position; an unknown name fails. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The field's position; an unknown name fails when mustExist, else gives -1. */
    public int getFieldIndex(String name, boolean mustExist) {
        Integer index = name == null ? null : indexes.get(name.toLowerCase(Locale.ROOT));
        if (index == null) {
            if (mustExist) {
                throw new AlgoException("Field not found: " + name + " in " + String.join(",", getFieldNames()));
            }
            return -1;
        }
        return index;
    }

    @Override
    public String toString() {
        return String.join(",", getFieldNames());
    }
}
