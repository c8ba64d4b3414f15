package kd.fi.gl.enums;

/**
 * The side of a balance by its code, as accounts (bd_accountview.dc) and report rows write it:
 * "1" debit, "-1" credit, "0" a balance of zero (flat).
 */
public enum BalDirection {
    DEBIT("1"),
    CREDIT("-1"),
    FLAT("0");

    private final String code;

    BalDirection(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The direction of the code, or null for an unknown code. */
    public static BalDirection getByCode(String code) {
        for (BalDirection direction : values()) {
            if (direction.code.equals(code)) {
                return direction;
            }
        }
        return null;
    }
}
