package kd.fi.gl.util;

import java.util.List;

/**
 * The columns of a data set built from objects of one type, in order (see
 * DataSetHelper.buildDataSet).
 */
public interface IDataSetMeta<T> {

    List<ColumnMeta<T>> build();
}
