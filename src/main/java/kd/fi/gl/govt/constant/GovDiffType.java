package kd.fi.gl.govt.constant;

/**
 * The type of a government accounting difference item (gl_diffitem.difftype): an amount that the
 * budget accounts count and the financial accounts do not, or the other way round, as income or
 * outcome. Stored as its code.
 */
public enum GovDiffType {

    /** Budget income that is no financial income. */
    BUD_INCOME("1"),
    /** Budget outcome that is no financial expense. */
    BUD_OUTCOME("2"),
    /** Financial income that is no budget income. */
    FIN_INCOME("3"),
    /** Financial expense that is no budget outcome. */
    FIN_OUTCOME("4");

    private final String code;

    GovDiffType(String code) {
        this.code = code;
    }

    /** The type of the code, or null for an unknown code. */
    public static GovDiffType of(String code) {
        for (GovDiffType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
