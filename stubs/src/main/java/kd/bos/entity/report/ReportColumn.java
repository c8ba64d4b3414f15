/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): a data column of a report
 * grid, bound to a field of the report's data set.
 */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private String fieldType;
    private boolean hyperlink;
    private String currencyField;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
