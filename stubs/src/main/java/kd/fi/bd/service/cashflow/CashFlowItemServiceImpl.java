/*
 * Stand-in for the finance base-data module (kd.fi.bd): cash-flow items over the entity store.
 */
package kd.fi.bd.service.cashflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;

public class CashFlowItemServiceImpl implements ICashFlowItemService {

    @Override
    public CashFlowItemVO loadSingle(long id) {
        DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "masterid,direction",
                new QFilter[]{new QFilter("id", "=", id)});
        return item == null ? null
                : new CashFlowItemVO(item.getLong("masterid"), item.getString("direction"));
    }
}
