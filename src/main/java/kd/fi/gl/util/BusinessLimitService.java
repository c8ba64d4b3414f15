package kd.fi.gl.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BillParamUtil;

/**
 * Business limits on report queries: a voucher query may run at most the configured number of
 * seconds (parameter fi.gl.report.voucherquery.timeout, 600 by default). The query runs on the
 * calling thread (so what the report keeps per thread stays visible to it); when the time is up
 * the thread is interrupted and the query ends with a business error instead of its result.
 */
public class BusinessLimitService {

    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gl-voucher-query-watchdog");
        thread.setDaemon(true);
        return thread;
    });

    private BusinessLimitService() {
    }

    /** The query's result; a query that fails passes its error on, one that runs out of time fails. */
    public static <T> T voucherQueryWithTimeOut(Supplier<T> query) {
        int seconds = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.voucherquery.timeout", 600);
        Thread caller = Thread.currentThread();
        AtomicBoolean timedOut = new AtomicBoolean();
        ScheduledFuture<?> watch = WATCHDOG.schedule(() -> {
            timedOut.set(true);
            caller.interrupt();
        }, seconds, TimeUnit.SECONDS);
        RuntimeException failure = null;
        T result = null;
        try {
            result = query.get();
        } catch (RuntimeException e) {
            failure = e;
        } finally {
            watch.cancel(false);
        }
        if (timedOut.get()) {
            Thread.interrupted();
            throw new KDBizException(String.format(ResManager.loadKDString("凭证查询超过%s秒，请缩小查询范围。",
                    "BusinessLimitService_0", "fi-gl-common"), seconds));
        }
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
