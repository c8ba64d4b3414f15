package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.property.Prop;

/**
 * The keys under which the subsidiary ledger's detail query leaves in the report context what its
 * total query reads: the voucher filters (serialised), the cache id of the opening balances, the
 * local currency, the assist columns the rows are grouped by and the summed amount columns.
 */
public final class SubsidiarySchema {

    public static final SubsidiarySchema schema = new SubsidiarySchema();

    private static final String OWNER = "gl_rpt_subsidiaryledger";

    public final Prop Key_vchFilterStr = new Prop(OWNER, "vchFilterStr");
    public final Prop Key_beginBalanceCacheID = new Prop(OWNER, "beginBalanceCacheID");
    public final Prop Key_baseCurrencyID = new Prop(OWNER, "baseCurrencyID");
    public final Prop Key_assTypeSel = new Prop(OWNER, "assTypeSel");
    public final Prop Key_sumBy = new Prop(OWNER, "sumBy");

    private SubsidiarySchema() {
    }
}
