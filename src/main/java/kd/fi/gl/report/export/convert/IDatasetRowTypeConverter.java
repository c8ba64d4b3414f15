package kd.fi.gl.report.export.convert;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Turns one row of a report's data set into the object the report works with.
 */
public interface IDatasetRowTypeConverter<T> {

    T convertTo(ReportQueryParam reportQueryParam, Row row);
}
