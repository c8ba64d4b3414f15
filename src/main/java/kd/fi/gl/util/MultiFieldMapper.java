package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps objects findable by the value of each of several fields: every pair names a field and how
 * to read it from an object. An object put later under the same value replaces the earlier one.
 */
public class MultiFieldMapper<T> {

    private final Map<String, Function<T, Object>> readers = new HashMap<>();
    private final Map<String, Map<Object, T>> indexes = new HashMap<>();

    @SafeVarargs
    public MultiFieldMapper(Pair<String, Function<T, Object>>... fields) {
        for (Pair<String, Function<T, Object>> field : fields) {
            readers.put(field.getKey(), field.getValue());
            indexes.put(field.getKey(), new HashMap<>());
        }
    }

    public void put(T value) {
        readers.forEach((field, reader) -> indexes.get(field).put(reader.apply(value), value));
    }

    /** The object whose field has the value, if one was put. */
    public Optional<T> getByField(String field, Object value) {
        return Optional.ofNullable(indexes.get(field).get(value));
    }
}
