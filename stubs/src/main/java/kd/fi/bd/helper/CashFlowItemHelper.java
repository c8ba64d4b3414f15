/*
 * Stand-in for the finance base-data module (kd.fi.bd): look-ups of cash-flow items for callers
 * outside the module's services.
 */
package kd.fi.bd.helper;

import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;

public class CashFlowItemHelper {

    private CashFlowItemHelper() {
    }

    /** The item of that id, or null. */
    public static CashFlowItemVO loadSingle(long id) {
        return BDGLServiceFactory.getService(ICashFlowItemService.class).loadSingle(id);
    }
}
