package kd.fi.gl.configuration;

/**
 * The report module's configuration switches and limits. Each is read from the Java system
 * property of its key (the host's configuration), with its default when unset.
 */
public enum ReportConfiguration {

    /** The account balance report runs through its batch (v2) plug-in. */
    ACCBAL_ENABLE_NEW_VERSION("fi.gl.report.accbal.enablenewversion", "false"),
    /** The account balance report keeps every assist and quantity row, empty ones included. */
    ACCBAL_SHOW_ALL_ASS_AND_QTY("fi.gl.report.accbal.showallassandqty", "false"),
    /** The most rows the account balance report shows. */
    ACCBAL_DISPLAY_LIMIT("fi.gl.report.accbal.displaylimit", "100000"),
    /** Positions (comma separated) of the batch strategies the account balance report must not use. */
    ACCBAL_DISABLE_BATCH_STRATEGY("fi.gl.report.accbal.disablebatchstrategy", ""),
    /** The most batches the account balance report plans. */
    ACCBAL_BATCHES_LIMIT("fi.gl.report.accbal.batcheslimit", "1000"),
    /** Above this many orgs the account level tree reads the accounts without org filter. */
    ACCBAL_LEVEL_TREE_NO_ORG_QUERY_SIZE("fi.gl.report.accbal.leveltreenoorgquerysize", "50"),
    /** Above this many account master ids the reports drop the accounts without balances. */
    REPORT_BALANCE_FILTER_MID_SIZE("fi.gl.report.balancefiltermidsize", "5000"),
    /** Accounts of multi-organisation reports are resolved through the parent and child account query. */
    ENABLE_NEW_ACCOUNT_FILTER("fi.gl.report.account.newfilter", "false");

    private final String key;
    private final String defaultValue;

    ReportConfiguration(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getString() {
        String value = System.getProperty(key);
        return value == null ? defaultValue : value.trim();
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString());
    }

    public int getInt() {
        return Integer.parseInt(getString());
    }
}
