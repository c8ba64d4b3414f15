/*
 * Stand-in for the finance base-data module (kd.fi.bd): hands out the module's services by their
 * interface. Each implementation is registered here, created once and shared.
 */
package kd.fi.bd.business;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.service.account.AccountQueryFacadeServiceImpl;
import kd.fi.bd.service.account.AccountQueryServiceImpl;
import kd.fi.bd.service.cashflow.CashFlowItemServiceImpl;
import kd.fi.bd.service.comassist.CommonAssistServiceImpl;

public class BDGLServiceFactory {

    private static final Map<Class<?>, Supplier<?>> REGISTRY = Map.of(
            IAccountQueryFacadeService.class, AccountQueryFacadeServiceImpl::new,
            IAccountQueryService.class, AccountQueryServiceImpl::new,
            ICommonAssistService.class, CommonAssistServiceImpl::new,
            ICashFlowItemService.class, CashFlowItemServiceImpl::new);

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private BDGLServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Supplier<?> supplier = REGISTRY.get(type);
        if (supplier == null) {
            throw new IllegalArgumentException("No service registered for " + type.getName());
        }
        return (T) SERVICES.computeIfAbsent(type, key -> supplier.get());
    }
}
