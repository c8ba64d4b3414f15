package kd.fi.gl.model.schema;

/**
 * The voucher type entity (gl_vouchertype): its name, for queries that read voucher types.
 */
public final class VoucherTypeSchema {

    public static final VoucherTypeSchema INSTANCE = new VoucherTypeSchema();

    public final String entity = "gl_vouchertype";

    private VoucherTypeSchema() {
    }
}
