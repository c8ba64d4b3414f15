package kd.fi.gl.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BillParamUtil;

/**
 * Business limits on report queries: a voucher query may run at most the configured number of
 * seconds (parameter fi.gl.report.voucherquery.timeout, 600 by default); one that runs longer is
 * abandoned with a business error instead of holding the report.
 */
public class BusinessLimitService {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gl-voucher-query");
        thread.setDaemon(true);
        return thread;
    });

    private BusinessLimitService() {
    }

    /** The query's result; a query that fails passes its error on, one that times out fails. */
    public static <T> T voucherQueryWithTimeOut(Supplier<T> query) {
        int seconds = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.voucherquery.timeout", 600);
        Future<T> future = EXECUTOR.submit(query::get);
        try {
            return future.get(seconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new KDBizException(String.format(ResManager.loadKDString("凭证查询超过%s秒，请缩小查询范围。",
                    "BusinessLimitService_0", "fi-gl-common"), seconds));
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the voucher query", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
