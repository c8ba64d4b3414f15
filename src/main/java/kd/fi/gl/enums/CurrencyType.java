package kd.fi.gl.enums;

/**
 * The kind of figures a set of balance amounts holds: original currency, local currency, report
 * currency or quantity.
 */
public enum CurrencyType {
    ORIGINAL,
    LOCAL,
    REPORT,
    QUANTITY
}
