package kd.fi.gl.enums;

/**
 * The preset sort fields of the sub-ledger's custom sort (the fieldcombo values of its sort rows)
 * and the row column each one sorts by; other sort fields are voucher fields added to the rows.
 */
public enum SubLedgerSortFieldEnum {

    BOOKDATE("bookdate", "bookeddate"),
    BIZDATE("bizdate", "bizdate"),
    TYPENUMBER("typenumber", "vtnumber"),
    BILLNO("billno", "billno"),
    DC("dc", "entrydc");

    private final String number;
    private final String column;

    SubLedgerSortFieldEnum(String number, String column) {
        this.number = number;
        this.column = column;
    }

    public String getColumn() {
        return column;
    }

    /** The preset field of that number, or null. */
    public static SubLedgerSortFieldEnum of(String number) {
        for (SubLedgerSortFieldEnum field : values()) {
            if (field.number.equals(number)) {
                return field;
            }
        }
        return null;
    }

    public static boolean isIn(String number) {
        return of(number) != null;
    }
}
