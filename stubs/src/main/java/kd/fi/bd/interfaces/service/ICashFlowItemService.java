/*
 * Stand-in for the finance base-data module (kd.fi.bd): cash-flow items (entity gl_cashflowitem).
 */
package kd.fi.bd.interfaces.service;

import kd.fi.bd.business.vo.CashFlowItemVO;

public interface ICashFlowItemService {

    /** The item of that id, or null. */
    CashFlowItemVO loadSingle(long id);
}
