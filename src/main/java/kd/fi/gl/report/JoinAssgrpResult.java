package kd.fi.gl.report;

import kd.bos.algo.DataSet;

/**
 * The three sources of the multi-column ledger (vouchers, opening balances, year-to-date balances)
 * after they were joined with the assist groups that pass the report's assist filter.
 */
public class JoinAssgrpResult {

    private final DataSet vchSet;
    private final DataSet beginBalSet;
    private final DataSet ytdSet;

    public JoinAssgrpResult(DataSet vchSet, DataSet beginBalSet, DataSet ytdSet) {
        this.vchSet = vchSet;
        this.beginBalSet = beginBalSet;
        this.ytdSet = ytdSet;
    }

    public DataSet getVchSet() {
        return vchSet;
    }

    public DataSet getBeginBalSet() {
        return beginBalSet;
    }

    public DataSet getYtdSet() {
        return ytdSet;
    }
}
