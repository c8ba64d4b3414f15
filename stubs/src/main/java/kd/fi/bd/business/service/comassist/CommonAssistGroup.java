/*
 * Stand-in for the finance base-data module (kd.fi.bd): a group of common assists, the extra
 * dimensions (comassist1, comassist2, ...) that the books of its organisation and book type carry
 * on voucher entries, balances and current-account records.
 */
package kd.fi.bd.business.service.comassist;

import java.io.Serializable;
import java.util.List;

import kd.fi.bd.vo.CommonAssist;

public class CommonAssistGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CommonAssist> fields;

    public CommonAssistGroup(List<CommonAssist> fields) {
        this.fields = fields;
    }

    /** The group's common assists, in order: the n-th has the key comassistn. */
    public List<CommonAssist> getFields() {
        return fields;
    }
}
