package kd.fi.gl.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Optional;

import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

/**
 * Keeps the context of a paged report with totals between its batches: the batches of one query
 * (named by the id of its batch plan) share one context in the report cache, serialised.
 */
public class TotalRptContextManager {

    private static final String PREFIX = "TotalRptContext#";

    private TotalRptContextManager() {
    }

    /** The context the query's earlier batches saved, if any. */
    public static Optional<Context> getContext(ReportQueryParam queryParam) {
        String text = CacheHelper.getDistributeCache(CacheModule.report).get(key(queryParam));
        if (text == null) {
            return Optional.empty();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return Optional.of((Context) in.readObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveContext(ReportQueryParam queryParam, Context context) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(context);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CacheHelper.getDistributeCache(CacheModule.report).put(key(queryParam),
                Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    private static String key(ReportQueryParam queryParam) {
        return PREFIX + queryParam.byBatchInfo().getBatchByDataSetCacheId();
    }
}
