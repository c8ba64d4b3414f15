/*
 * The kind of a row of the assist balance report. An Account row holds the balances of one
 * account for one combination of assist values; below it, as the query asks, come its rows per
 * currency (all currencies), per org (org shown), per measure unit (quantities shown) and per
 * common-assist values, each level nested in the one before. Total is the report's total row.
 */
package kd.fi.gl.report.assistbalance.model;

public enum SubtotalType {
    Account,
    Currency,
    Org,
    MeasureUnit,
    ComAssist,
    Total
}
