/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): a column group of a report
 * grid, a caption over the columns (and groups) below it.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private String textAlign;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** How the caption sits over the columns: left, center or right. */
    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** The columns below the group, in order; callers add to this list. */
    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
