/*
 * Resolves a service interface to one shared instance that is built on first use. The fixed
 * registry maps each interface to its constructor. The first getService call for an interface
 * builds the instance and caches it, and later calls return that same object.
 */
package kd.fi.gl.business;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.gl.business.service.reciprocal.ReciprocalServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherBizDateServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherQueryServiceImpl;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

/**
 * Hands out the general ledger's services by their interface. Each implementation is registered
 * here, created once and shared.
 */
public class GLServiceFactory {

    /**
     * Map.of gives an immutable registry and fails at class load on a duplicate key. A new service
     * needs an entry here.
     */
    private static final Map<Class<?>, Supplier<?>> REGISTRY = Map.of(
            IVoucherQueryService.class, VoucherQueryServiceImpl::new,
            IReciprocalService.class, ReciprocalServiceImpl::new,
            IVoucherBizDateService.class, VoucherBizDateServiceImpl::new);

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private GLServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Supplier<?> supplier = REGISTRY.get(type);
        // An unregistered interface fails at once instead of returning null.
        if (supplier == null) {
            throw new IllegalArgumentException("No service registered for " + type.getName());
        }
        // ConcurrentHashMap.computeIfAbsent runs the supplier at most once per absent key, even
        // when threads race on the first call.
        return (T) SERVICES.computeIfAbsent(type, key -> supplier.get());
    }
}
