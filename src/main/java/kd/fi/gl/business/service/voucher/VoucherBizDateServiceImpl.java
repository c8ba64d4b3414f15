package kd.fi.gl.business.service.voucher;

import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.GLUtil;

/**
 * Entry business dates are on when the general ledger's system parameter entrybizdate (kept
 * without an org, org 0) is true.
 */
public class VoucherBizDateServiceImpl implements IVoucherBizDateService {

    @Override
    public boolean isEntryBizDateEnabled() {
        return Boolean.TRUE.equals(GLUtil.getSystemParam("entrybizdate", 0L));
    }
}
