/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a named, typed column of a data set.
 */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private DataType dataType;
    private String alias;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
        this.alias = name;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return name + " " + dataType;
    }
}
