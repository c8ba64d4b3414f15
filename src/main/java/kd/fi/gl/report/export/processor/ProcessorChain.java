package kd.fi.gl.report.export.processor;

import java.util.HashMap;
import java.util.Map;

/**
 * The context an export's processors share: named values such as the exported rows' meta
 * (rowMeta) and the report's query parameter (qParam).
 */
public class ProcessorChain {

    private final Map<String, Object> contextProps = new HashMap<>();

    public Object getContextProp(String key) {
        return contextProps.get(key);
    }

    public void setContextProp(String key, Object value) {
        contextProps.put(key, value);
    }
}
