package kd.fi.gl.report;

/**
 * The currency choice of a report filter: BASE merges every currency into the local currency
 * ("basecurrency"), ALL keeps each currency apart ("allcurrency"), NATIVE is the local currency
 * chosen by id and FOREIGN any other single currency.
 */
public enum CurType {
    BASE,
    ALL,
    NATIVE,
    FOREIGN
}
