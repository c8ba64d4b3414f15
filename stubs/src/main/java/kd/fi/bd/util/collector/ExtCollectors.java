/*
 * Stand-in for the finance base-data module (kd.fi.bd): stream collectors the module adds.
 */
package kd.fi.bd.util.collector;

import java.util.function.Function;
import java.util.stream.Collector;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

public class ExtCollectors {

    private ExtCollectors() {
    }

    /** Collects the elements into a multimap, each value under its key. */
    public static <T, K, V> Collector<T, ?, Multimap<K, V>> toMultimap(Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends V> valueMapper) {
        return Collector.of(ArrayListMultimap::create, (map, element) -> map.put(keyMapper.apply(element),
                valueMapper.apply(element)), (left, right) -> {
                    left.putAll(right);
                    return left;
                });
    }
}
