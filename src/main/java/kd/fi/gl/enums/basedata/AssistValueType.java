package kd.fi.gl.enums.basedata;

/**
 * Where the values of an assist dimension come from, by the value type code of its flex
 * property: "1" base data of an entity, "2" assistant data of a group, "3" free text.
 */
public enum AssistValueType {
    baseData("1"),
    assistData("2"),
    text("3");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    /** The type of the code; an unknown or missing code reads as text. */
    public static AssistValueType getTypeEnum(String value) {
        for (AssistValueType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return text;
    }
}
