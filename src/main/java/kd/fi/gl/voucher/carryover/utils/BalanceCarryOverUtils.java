package kd.fi.gl.voucher.carryover.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.FlexUtils;

/**
 * Helpers of the balance carry-over: when a reciprocal account's new version checks other assist
 * dimensions, its balances are carried over to the new dimensions by carry-over vouchers (gl_voucher
 * with sourcetype CARRYOVER_SOURCETYPE) in the period in which its reciprocal initialisation ended.
 */
public class BalanceCarryOverUtils {

    /** The source type of balance carry-over vouchers. */
    public static final String CARRYOVER_SOURCETYPE = "carryover";

    private BalanceCarryOverUtils() {
    }

    /**
     * The flex fields of the assist types that the accounts check with reciprocal checking on
     * (check items, checkitementry, whose enaccheck is set).
     */
    public static Set<String> getAccheckFlexFields(Collection<DynamicObject> accounts) {
        Set<String> flexFields = new LinkedHashSet<>();
        for (DynamicObject account : accounts) {
            for (DynamicObject checkItem : account.getDynamicObjectCollection("checkitementry")) {
                DynamicObject assistType = checkItem.getDynamicObject("asstactitem");
                if (checkItem.getBoolean("enaccheck") && assistType != null) {
                    flexFields.add(assistType.getString("flexfield"));
                }
            }
        }
        return flexFields;
    }

    /**
     * The entity (form id) that each flex field's assist type takes its values from
     * (bd_asstacttype.valuesource, e.g. bd_customer), by flex field; flex fields without an assist
     * type are left out.
     */
    public static Map<String, String> flexFieldToEntryId(Set<String> flexFields) {
        Map<String, String> entities = new TreeMap<>();
        FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]))
                .forEach((flexField, property) -> entities.put(flexField, property.getValueSource()));
        return entities;
    }

    /**
     * The flex fields whose values come from tree base data: an entity whose parent property
     * refers to the entity itself. Flex fields without a value entity are no tree assists.
     */
    public static List<String> getTreeAssists(Map<String, String> flexFieldToEntity) {
        List<String> treeAssists = new ArrayList<>();
        for (Map.Entry<String, String> entry : flexFieldToEntity.entrySet()) {
            String entity = entry.getValue();
            if (entity == null || entity.isEmpty()) {
                continue;
            }
            entity = entityName(entity);
            DynamicProperty parent = EntityMetadataCache.getDataEntityType(entity).getProperty("parent");
            if (parent instanceof DynamicComplexProperty
                    && entity.equalsIgnoreCase(((DynamicComplexProperty) parent).getComplexTypeName())) {
                treeAssists.add(entry.getKey());
            }
        }
        return treeAssists;
    }

    /**
     * The assist values of an assist group by flex field, read from the group's value (its values
     * as JSON, {"f0001":1}) and kept in the cache by group id; null for a group without values.
     */
    public static Map<String, Object> getAssgrpValueMap(long assgrpId, String assgrpValue,
            Map<Long, Map<String, Object>> cache) {
        if (assgrpValue == null || assgrpValue.trim().isEmpty()) {
            return null;
        }
        return cache.computeIfAbsent(assgrpId, id -> JSON.parseObject(assgrpValue));
    }

    /** The entity of a value source: an org source "bos_org+<function>" is bos_org. */
    private static String entityName(String valueSource) {
        return valueSource.contains("+") ? valueSource.substring(0, valueSource.indexOf('+')) : valueSource;
    }

    /**
     * The values, of those given for the flex field, that are no longer leaves of their tree base
     * data: some record of the value entity (flexFieldToEntity; an org source "bos_org+<function>"
     * is bos_org) now has one of them as its parent. Each value once, in the order given.
     */
    public static List<Long> getUnleafeValue(String flexField, List<Long> valueIds, Map<String, String> flexFieldToEntity) {
        String entity = flexFieldToEntity.get(flexField);
        Set<Long> parents = new LinkedHashSet<>();
        if (entity != null && !valueIds.isEmpty()) {
            for (DynamicObject child : QueryServiceHelper.query(entityName(entity), "parent",
                    new QFilter[]{new QFilter("parent", "in", valueIds)})) {
                parents.add(child.getLong("parent"));
            }
        }
        List<Long> unleaf = new ArrayList<>();
        for (Long valueId : new LinkedHashSet<>(valueIds)) {
            if (parents.contains(valueId)) {
                unleaf.add(valueId);
            }
        }
        return unleaf;
    }

    /** The report column of a multi-currency configuration's currency: its number in lower case. */
    public static String getMulCurColumnField(String mulCurNumber) {
        return mulCurNumber.toLowerCase(Locale.ROOT);
    }

    /** The report column of a multi-currency configuration's debit amount: debit + its number in lower case. */
    public static String getMulCurDebitAmountColumnField(String mulCurNumber) {
        return "debit" + getMulCurColumnField(mulCurNumber);
    }

    /** The report column of a multi-currency configuration's credit amount: credit + its number in lower case. */
    public static String getMulCurCreditAmountColumnField(String mulCurNumber) {
        return "credit" + getMulCurColumnField(mulCurNumber);
    }
}
