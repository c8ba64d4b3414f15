/*
 * Stand-in for the finance base-data module (kd.fi.bd): a group of common assists, the extra
 * dimensions (comassist1, comassist2, ...) that the books of its organisation and book type carry
 * on voucher entries, balances and current-account records, each with its name and the entity its
 * values come from.
 */
package kd.fi.bd.business.service.comassist;

import java.io.Serializable;
import java.util.List;

public class CommonAssistGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Field> fields;

    public CommonAssistGroup(List<Field> fields) {
        this.fields = fields;
    }

    /** The group's common assists, in order: the n-th has the key comassistn. */
    public List<Field> getFields() {
        return fields;
    }

    /** One common assist of a group. */
    public static class Field implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String name;
        private final String valueSource;

        public Field(String key, String name, String valueSource) {
            this.key = key;
            this.name = name;
            this.valueSource = valueSource;
        }

        /** The column key, comassist1, comassist2, ... */
        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        /** The entity the values come from, e.g. bd_customer. */
        public String getValueSource() {
            return valueSource;
        }
    }
}
