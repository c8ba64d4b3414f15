package kd.fi.gl.enums;

/**
 * The preset sort fields of the subsidiary ledger's filter (items sort<number>, valued asc or
 * desc).
 */
public enum SubsiDiarySortFieldEnum {

    BILLNO("billno"),
    TYPENUMBER("typenumber"),
    BIZDATE("bizdate"),
    BOOKDATE("bookdate");

    private final String number;

    SubsiDiarySortFieldEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
