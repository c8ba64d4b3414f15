package kd.fi.gl.report.subsidiary.v2.core.model;

/**
 * The kinds of rows of the v2 ledger reports, with the row type code the subsidiary ledger shows:
 * opening (1), voucher entry (2), daily total (3), period total (4), year-to-date (5) and the total
 * of all accounts (5).
 */
public enum RowType {

    BEGIN("1"),
    LEAF("2"),
    DAILY("3"),
    PERIOD("4"),
    YEAR("5"),
    TOTAL("5");

    private final String code;

    RowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
