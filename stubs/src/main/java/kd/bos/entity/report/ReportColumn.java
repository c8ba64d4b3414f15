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

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    private boolean freeze;
    private String measureUnitField;
    private String entityId;
    private String displayProp;
    private String refBaseDataField;

    /** A frozen column stays in view when the grid scrolls sideways. */
    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** The field holding the unit that a quantity column is shown in. */
    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    /** The entity a base-data column's ids point to. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The property of the base-data object that the column shows (name, number, ...). */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The column holding the base-data object whose property (displayProp) this column shows. */
    public void setRefBasedataProp(String refBaseDataField) {
        this.refBaseDataField = refBaseDataField;
    }

    /** A column holding the ids of objects of the entity. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }

    /**
     * A column that shows a property (displayProp) of the base-data object held by another column
     * (refBaseDataField), under its own field key.
     */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBaseDataField, String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedataprop");
        column.refBaseDataField = refBaseDataField;
        column.setDisplayProp(displayProp);
        return column;
    }
}
