/*
 * Stand-in for the finance base-data module (kd.fi.bd): the multi-currency configurations that a
 * book keeps (entity bd_localcurrencyconfig).
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {

    private LocalCurrencyConfigService() {
    }

    /** The enabled configurations of that org's book, in the order they were set up. */
    public static Collection<LocalCurrencyConfigVO> queryEnableCurrencies(long orgId, long bookTypeId) {
        List<LocalCurrencyConfigVO> configs = new ArrayList<>();
        for (DynamicObject config : QueryServiceHelper.query("bd_localcurrencyconfig", "number",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                        new QFilter("enable", "=", true)}, "id")) {
            configs.add(new LocalCurrencyConfigVO(config.getString("number")));
        }
        return configs;
    }
}
