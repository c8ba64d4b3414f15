/*
 * Stand-in for the finance base-data module (kd.fi.bd): runs a query over a long list of ids in
 * batches of at most 1000 ids and joins the results.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;

public class BatchProcessUtil {

    private static final int BATCH_SIZE = 1000;

    private BatchProcessUtil() {
    }

    /** The rows of the query over every batch of the ids, batch after batch. */
    public static <T> DataSet batchQueryDataSet(Collection<T> ids, Function<List<T>, DataSet> query) {
        List<T> all = new ArrayList<>(ids);
        DataSet result = query.apply(new ArrayList<>(all.subList(0, Math.min(BATCH_SIZE, all.size()))));
        for (int from = BATCH_SIZE; from < all.size(); from += BATCH_SIZE) {
            result = result.union(query.apply(new ArrayList<>(all.subList(from, Math.min(from + BATCH_SIZE, all.size())))));
        }
        return result;
    }
}
