package kd.fi.gl.report.export.convert;

/**
 * The group of a row of the auxiliary sub-ledger's voucher groups: read as a balance group, the
 * rows having no period.
 */
public class VoucherGroupConverter extends BalanceGroupConverter {
}
