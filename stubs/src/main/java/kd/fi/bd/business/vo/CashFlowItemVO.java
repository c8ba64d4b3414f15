/*
 * Stand-in for the finance base-data module (kd.fi.bd): one cash-flow item (gl_cashflowitem) as the
 * module's services hand it out: the master id its versions share and its direction ("i" inflow,
 * "o" outflow).
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;

public class CashFlowItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long masterId;
    private final String direction;

    public CashFlowItemVO(long masterId, String direction) {
        this.masterId = masterId;
        this.direction = direction;
    }

    public long getMasterId() {
        return masterId;
    }

    public String getDirection() {
        return direction;
    }
}
