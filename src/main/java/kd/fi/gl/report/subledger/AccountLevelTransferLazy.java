package kd.fi.gl.report.subledger;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;

/**
 * The ledgers of every account down to an account level: the rows of an account master are shown
 * under its account valid at the end period, or under its parent at that level when it lies
 * deeper. Each master is looked up once, when its first row comes.
 */
public class AccountLevelTransferLazy implements IAccountLevelTransfer {

    private final long accountTableId;
    private final long endPeriodId;
    private final int accountLevel;
    private final Map<Long, Long> accountOfMaster = new HashMap<>();

    public AccountLevelTransferLazy(long accountTableId, long endPeriodId, int accountLevel) {
        this.accountTableId = accountTableId;
        this.endPeriodId = endPeriodId;
        this.accountLevel = accountLevel;
    }

    @Override
    public Long transfer(Long orgId, Long accountMasterId) {
        return accountOfMaster.computeIfAbsent(accountMasterId, mid -> {
            IAccountQueryFacadeService service = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
            String longNumber = null;
            int level = 0;
            long id = 0L;
            try (DataSet account = service.query("id, longnumber, level", java.util.Collections.singletonList(orgId),
                    accountTableId, endPeriodId, java.util.Collections.singletonList(new QFilter("masterid", "=", mid)))) {
                for (Row row : account) {
                    id = row.getLong("id");
                    longNumber = row.getString("longnumber");
                    level = row.getInteger("level");
                }
            }
            if (longNumber == null || level <= accountLevel || accountLevel <= 0) {
                return id;
            }
            String[] parts = longNumber.split("_");
            String parentLongNumber = String.join("_", java.util.Arrays.copyOf(parts, accountLevel));
            try (DataSet parent = service.query("id", java.util.Collections.singletonList(orgId), accountTableId,
                    endPeriodId, java.util.Collections.singletonList(new QFilter("longnumber", "=", parentLongNumber)))) {
                for (Row row : parent) {
                    id = row.getLong("id");
                }
            }
            return id;
        });
    }
}
