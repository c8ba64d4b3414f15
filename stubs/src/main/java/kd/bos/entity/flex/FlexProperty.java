/*
 * Stand-in for the platform's flex (assist-dimension) metadata (kd.bos.entity.flex): one assist
 * dimension as a flex field: its name, where its values come from (value type "1" base data of the
 * entity named by the value source, "2" assistant data, "3" text) and its display setting, a JSON
 * text such as {"disp":{"dispprop":"1"}}.
 */
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String flexField;
    private final LocaleString name;
    private final String valueType;
    private final String valueSource;
    private final String displayProp;

    public FlexProperty(String flexField, LocaleString name, String valueType, String valueSource, String displayProp) {
        this.flexField = flexField;
        this.name = name;
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.displayProp = displayProp;
    }

    public String getFlexField() {
        return flexField;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }

    /** The entity the values are base data of (for value type "1"). */
    public String getValueSource() {
        return valueSource;
    }

    public String getDisplayProp() {
        return displayProp;
    }
}
