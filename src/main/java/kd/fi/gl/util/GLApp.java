package kd.fi.gl.util;

/**
 * The general ledger application: the names of its modules, under which their resource strings
 * are kept.
 */
public class GLApp {

    public static final GLApp instance = new GLApp();

    private GLApp() {
    }

    /** The report module (kd.fi.gl.report.*). */
    public String reportModule() {
        return "fi-gl-report";
    }
}
