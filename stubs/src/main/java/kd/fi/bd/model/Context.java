/*
 * Stand-in for the finance base-data module (kd.fi.bd): a report query's context, values that one
 * step of a report registers under a key for later steps (e.g. an export) to read.
 */
package kd.fi.bd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.model.schema.property.Prop;

public class Context implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public void registerContext(String key, Object value) {
        values.put(key, value);
    }

    /** The value registered under that key, or null. */
    public Object query(String key) {
        return values.get(key);
    }

    /** Registers the value under the property (its owner and meta id). */
    public void registerContext(Prop key, Object value) {
        values.put(key.toString(), value);
    }

    /** The value registered under the property, or null. */
    @SuppressWarnings("unchecked")
    public <T> T query(Prop key) {
        return (T) values.get(key.toString());
    }
}
