/*
 * Stand-in for the platform's data set engine (kd.bos.algo): turns the rows of one group into any
 * number of result rows, for GroupbyDataSet.reduceGroup.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
