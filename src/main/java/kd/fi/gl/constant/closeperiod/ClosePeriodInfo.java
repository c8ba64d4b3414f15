package kd.fi.gl.constant.closeperiod;

import java.io.Serializable;

/**
 * How one subsystem's period close is kept: the form that holds each org's current period in its
 * curperiod field (for the general ledger gl_accountbook), and the field of that form that holds
 * the books type (for gl_accountbook: bookstype). gl_closestate records name the form in
 * subsysformnum.
 */
public class ClosePeriodInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String typeFieldName;

    public ClosePeriodInfo() {
    }

    public ClosePeriodInfo(String formId, String typeFieldName) {
        this.formId = formId;
        this.typeFieldName = typeFieldName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    public void setTypeFieldName(String typeFieldName) {
        this.typeFieldName = typeFieldName;
    }
}
