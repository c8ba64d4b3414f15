package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.property.Prop;

/**
 * The voucher entity (gl_voucher) as the reports select it: the entry properties by their paths
 * (entries.debitlocal, ...), which are also the names of the selected fields.
 */
public final class VoucherSchema {

    public static final VoucherSchema instance = new VoucherSchema();

    public final Prop debitLocal = new Prop("gl_voucher", "entries.debitlocal");
    public final Prop creditLocal = new Prop("gl_voucher", "entries.creditlocal");
    public final Prop assgrp = new Prop("gl_voucher", "entries.assgrp");

    private VoucherSchema() {
    }
}
