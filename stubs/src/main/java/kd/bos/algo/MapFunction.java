/*
 * Stand-in for the platform's data set engine (kd.bos.algo): turns each row into one row of the
 * result layout, for DataSet.map.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
