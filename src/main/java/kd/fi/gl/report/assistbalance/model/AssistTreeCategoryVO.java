/*
 * One node of the tree an assist dimension's values form (the values of its base data under their
 * parents), as the assist balance report shows it in tree style.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

public class AssistTreeCategoryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final long parentId;
    private final String number;
    private final String name;
    private final String longNumber;
    private final int level;
    private final boolean isLeaf;

    public AssistTreeCategoryVO(long id, long parentId, String number, String name, String longNumber, int level,
            boolean isLeaf) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.level = level;
        this.isLeaf = isLeaf;
    }

    public long getId() {
        return id;
    }

    /** The parent value's id; 0 at the top. */
    public long getParentId() {
        return parentId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }
}
