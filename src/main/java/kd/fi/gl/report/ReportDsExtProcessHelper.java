package kd.fi.gl.report;

import java.util.ServiceLoader;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * The data-set extension point of the report forms: after a report has built its rows, every
 * extension registered for the form (through java.util.ServiceLoader, as
 * META-INF/services/kd.fi.gl.report.ReportDsExtProcessHelper$IReportDsExtProcess) reworks them in
 * turn. A form without extensions keeps its rows as they are.
 */
public class ReportDsExtProcessHelper {

    private ReportDsExtProcessHelper() {
    }

    public static DataSet doExtProcess(ReportQueryParam param, DataSet dataSet, String formId) {
        DataSet result = dataSet;
        for (IReportDsExtProcess extension : ServiceLoader.load(IReportDsExtProcess.class)) {
            if (formId.equals(extension.getFormId())) {
                result = extension.process(param, result);
            }
        }
        return result;
    }

    /** An extension that reworks the rows of one report form. */
    public interface IReportDsExtProcess {

        /** The report form the extension belongs to, for example gl_rpt_generalledger. */
        String getFormId();

        DataSet process(ReportQueryParam param, DataSet dataSet);
    }
}
