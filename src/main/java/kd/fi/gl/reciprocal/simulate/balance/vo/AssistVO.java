package kd.fi.gl.reciprocal.simulate.balance.vo;

import java.io.Serializable;
import java.util.Set;

/**
 * An assist dimension that a reciprocal report shows and filters on: its flex field (f0001), the
 * assist type's name, the entity its values come from, how the values are shown (dispprop: "1"
 * number, "3" number and name, else name) and the values chosen (empty: any value).
 */
public class AssistVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String flexField;
    private final String name;
    private final String valueSource;
    private final String dispprop;
    private final Set<Long> assValue;

    public AssistVO(String flexField, String name, String valueSource, String dispprop, Set<Long> assValue) {
        this.flexField = flexField;
        this.name = name;
        this.valueSource = valueSource;
        this.dispprop = dispprop;
        this.assValue = assValue;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getDispprop() {
        return dispprop;
    }

    public Set<Long> getAssValue() {
        return assValue;
    }
}
