/*
 * Stand-in for the finance base-data module (kd.fi.bd): the sharding hint of the voucher queries
 * run while it is open on the thread (split by account). The stand-in store is not sharded, so the
 * hint only records the choice until it is closed.
 */
package kd.fi.bd.service.balance;

public class VoucherQueryHint implements AutoCloseable {

    private static final ThreadLocal<VoucherQueryHint> CURRENT = new ThreadLocal<>();

    private boolean splitByAccount;

    private VoucherQueryHint() {
    }

    /** The hint open on this thread, opened now when there is none. */
    public static VoucherQueryHint getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(new VoucherQueryHint());
        }
        return CURRENT.get();
    }

    public void setSplitByAccount(boolean splitByAccount) {
        this.splitByAccount = splitByAccount;
    }

    public boolean isSplitByAccount() {
        return splitByAccount;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
