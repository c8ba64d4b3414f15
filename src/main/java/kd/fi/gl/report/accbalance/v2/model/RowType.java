package kd.fi.gl.report.accbalance.v2.model;

/**
 * The kinds of rows of the account balance report (v2): an account's own row or an assist row
 * (DEFAULT), an account row that sums its assist rows (DETAIL_SUMMARY), a parent account's row
 * (ACCOUNT_SUMMARY), an org's sum row of the org tree (ORG_SUMMARY) and the total row (TOTAL).
 */
public enum RowType {
    DEFAULT,
    DETAIL_SUMMARY,
    ACCOUNT_SUMMARY,
    ORG_SUMMARY,
    TOTAL
}
