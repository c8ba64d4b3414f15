package kd.fi.gl.vo;

import java.io.Serializable;

/**
 * The tree style a report shows an assist dimension in: the base data of the dimension (whose
 * values stand under their parents), the show type (AssistShowType's value) and, for a specific
 * level, that level (1 the top).
 */
public class AssistTreeStyleVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private int showType;
    private int specificLevel;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getSpecificLevel() {
        return specificLevel;
    }

    public void setSpecificLevel(int specificLevel) {
        this.specificLevel = specificLevel;
    }
}
