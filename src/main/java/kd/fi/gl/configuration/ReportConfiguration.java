package kd.fi.gl.configuration;

/**
 * Switches and limits of the general ledger's reports, each read from the system property named
 * by its key, with its default where the property is not set.
 */
public enum ReportConfiguration {

    /** Accounts of multi-organisation reports are resolved through the parent and child account query. */
    ENABLE_NEW_ACCOUNT_FILTER("fi.gl.report.account.newfilter", "false");

    private final String key;
    private final String defaultValue;

    ReportConfiguration(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getString() {
        return System.getProperty(key, defaultValue);
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString());
    }
}
