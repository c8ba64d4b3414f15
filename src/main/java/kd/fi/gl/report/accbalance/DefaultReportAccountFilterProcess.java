/*
 * Default account filter: ignores the filter info and always keeps only records whose enable field
 * equals 1.
 */
package kd.fi.gl.report.accbalance;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.gl.extpoint.report.IReportAccountFilterProcess;

public class DefaultReportAccountFilterProcess implements IReportAccountFilterProcess {
	@Override
	public QFilter filterAccbalAccount(FilterInfo filterInfo) {
		return new QFilter("enable", "=", "1");
	}
}
