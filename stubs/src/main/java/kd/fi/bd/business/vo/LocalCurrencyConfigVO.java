/*
 * Stand-in for the finance base-data module (kd.fi.bd): one multi-currency configuration, an extra
 * local currency that books keep besides their base currency (entity bd_localcurrencyconfig, one
 * row per org, books type and configuration number, e.g. GrpLocalCurrency). Its amounts live in the
 * voucher and balance fields named like the local ones with "local" replaced by the configuration's
 * key, its number in lower case without "currency" (GrpLocalCurrency: debitgrplocal,
 * grplocalrate, grplocalcur, endgrplocal).
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.model.schema.property.Prop;

public class LocalCurrencyConfigVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    public LocalCurrencyConfigVO(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The currency this configuration keeps in that org's book; 0 when the book does not keep it. */
    public long getCurrencyId(long orgId, long bookTypeId) {
        DynamicObject setting = setting(orgId, bookTypeId);
        return setting == null ? 0L : setting.getLong("currency");
    }

    /** How that org's book converts into this configuration's currency; null when it does not keep it. */
    public ConversionMethod getConversionMethod(long orgId, long bookTypeId) {
        DynamicObject setting = setting(orgId, bookTypeId);
        String method = setting == null ? null : setting.getString("conversionmethod");
        return method == null || method.trim().isEmpty() ? null : ConversionMethod.valueOf(method.trim());
    }

    /** The voucher field (entry field, or head field for the currency) of that amount type. */
    public Prop getVoucherField(MCT type) {
        return new Prop("gl_voucher", field(type));
    }

    /** The balance field of that amount type. */
    public Prop getBalanceField(MCT type) {
        return new Prop("gl_balance", field(type));
    }

    private String field(MCT type) {
        String key = number.toLowerCase(Locale.ROOT).replace("currency", "");
        return type.getLocalField().replace("local", key);
    }

    private DynamicObject setting(long orgId, long bookTypeId) {
        return QueryServiceHelper.queryOne("bd_localcurrencyconfig", "currency,conversionmethod",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("org", "=", orgId),
                        new QFilter("booktype", "=", bookTypeId)});
    }
}
