package kd.fi.gl.enums;

/**
 * How a report shows an assist dimension in tree style (the values under their parents): every
 * level of the tree, or only the levels down to a chosen one, the values below it counted in
 * their ancestor at that level.
 */
public enum AssistShowType {
    AllLevel(0),
    SpecificLevel(1);

    private final int value;

    AssistShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
