package kd.fi.gl.report.subledger;

/**
 * Tells under which account the sub-ledger shows the rows of an account master.
 */
public interface IAccountLevelTransfer {

    /** The id of the account whose ledger shows the rows of that org's account master. */
    Long transfer(Long orgId, Long accountMasterId);
}
