/*
 * Stand-in for the platform's data set engine (kd.bos.algo): collects rows, then makes a DataSet.
 */
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSetBuilder append(Row row);

    DataSet build();
}
