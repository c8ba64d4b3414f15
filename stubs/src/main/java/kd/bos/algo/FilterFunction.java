/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a row test for DataSet.filter.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** True keeps the row. */
    public abstract boolean test(Row row);
}
