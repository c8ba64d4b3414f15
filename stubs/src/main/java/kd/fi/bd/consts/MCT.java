/*
 * Stand-in for the finance base-data module (kd.fi.bd): the amount types of the multi-currency
 * settings (a book's extra local currencies). Each type names the field that holds it in the book's
 * own local currency, with "local" in its name; a multi-currency configuration keeps the same
 * amount in the field whose "local" part is replaced by the configuration's key
 * (LocalCurrencyConfigVO).
 */
package kd.fi.bd.consts;

public enum MCT {

    /** The local debit of a voucher entry or a balance. */
    DEBIT("debitlocal"),
    /** The local credit of a voucher entry or a balance. */
    CREDIT("creditlocal"),
    /** The local end balance of a balance. */
    END("endlocal"),
    /** The local year-to-date debit of an opening balance. */
    YEAR_DEBIT("yeardebitlocal"),
    /** The local year-to-date credit of an opening balance. */
    YEAR_CREDIT("yearcreditlocal"),
    /** The local year-to-date actual profit-and-loss debit (without carry-over) of an opening balance. */
    YEAR_PROFIT_DEBIT("yearprofitdebitlocal"),
    /** The local year-to-date actual profit-and-loss credit (without carry-over) of an opening balance. */
    YEAR_PROFIT_CREDIT("yearprofitcreditlocal"),
    /** The exchange rate of a voucher entry into local currency. */
    EX_RATE("localrate"),
    /** The local currency of a voucher (head field). */
    CURRENCY("localcur");

    private final String localField;

    MCT(String localField) {
        this.localField = localField;
    }

    /** The field of this amount type in the book's own local currency. */
    public String getLocalField() {
        return localField;
    }
}
