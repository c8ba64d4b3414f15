package kd.fi.gl.report.subledger;

/**
 * The ledger of one chosen account: the rows of every account the query reads (the chosen account
 * and those below it) are shown under the chosen account.
 */
public class DefaultAccountLevelTransfer implements IAccountLevelTransfer {

    private final Long selectedAccountId;

    public DefaultAccountLevelTransfer(Long selectedAccountId) {
        this.selectedAccountId = selectedAccountId;
    }

    @Override
    public Long transfer(Long orgId, Long accountMasterId) {
        return selectedAccountId;
    }
}
