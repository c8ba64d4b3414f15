package kd.fi.gl.interfaces.service.voucher;

/**
 * The voucher setting of business dates: whether each voucher entry keeps a business date of its
 * own (entries.ebizdate) besides the voucher's.
 */
public interface IVoucherBizDateService {

    boolean isEntryBizDateEnabled();
}
