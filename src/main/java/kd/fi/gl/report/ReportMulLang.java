package kd.fi.gl.report;

import kd.bos.dataentity.resource.ResManager;

/**
 * Captions the reports write into their rows, in the current language.
 */
public class ReportMulLang {

    private ReportMulLang() {
    }

    /** The caption of a total row. */
    public static String getHeJi() {
        return ResManager.loadKDString("合计", "ReportMulLang_0", "fi-gl-report");
    }
}
