/*
 * Stand-in for the finance base-data module (kd.fi.bd): how a multi-currency configuration converts
 * amounts into its currency (bd_localcurrencyconfig.conversionmethod holds the name).
 */
package kd.fi.bd.enums;

public enum ConversionMethod {

    /** From each entry's original currency. */
    ORIGINAL,
    /** From the book's base (local) currency. */
    BASE
}
