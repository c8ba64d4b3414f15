/*
 * Stand-in for the finance base-data module (kd.fi.bd): builds the entity type, select items and
 * filters with which a report queries an entity (gl_balance, gl_voucher, gl_acccurrent, ...) by
 * its assist dimensions. The entity keeps its assist values behind one flex property (e.g.
 * assgrp on gl_balance, entries.assgrp on gl_voucher); the path "<flex>.<flex field>" reads the
 * value of one dimension (see kd.bos.entity.property.FlexProp). The built type is a private copy
 * of the entity's type whose flex property joins the values as the join type asks; it is to be
 * set on the ORM (ORM.setDataEntityType) that runs the select items and filters.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.StandInMetadataReader;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

public class FlexDynamicOrmBuildHelper {

    /** Alias of the n-th assist value when not aliased by property: assval, assval1, assval2, ... */
    private static final String VALUE_ALIAS = "assval";

    private FlexDynamicOrmBuildHelper() {
    }

    /** As build with the assist entries of the report filter's flex items. */
    public static FlexDynamicOrmVO build(String entityName, ReportQueryParam param, OrmJoinType joinType,
            boolean aliasByProperty) {
        return build(entityName, FlexUtils.buildAssistFilterInfo(param.getFilter(), null), joinType,
                aliasByProperty);
    }

    /**
     * One select item per assist entry, "<flex path>.<property> <alias>", aliased by the entry's
     * property (aliasByProperty) or as assval, assval1, ... in entry order; one "in" filter per
     * entry that asks for values. With FORCE_INNER a row needs a value of every entry's dimension.
     */
    public static FlexDynamicOrmVO build(String entityName, Collection<AssistFilterEntry> assistEntries,
            OrmJoinType joinType, boolean aliasByProperty) {
        MainEntityType type = StandInMetadataReader.read(entityName);
        List<String> selectFields = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        if (assistEntries == null || assistEntries.isEmpty()) {
            return new FlexDynamicOrmVO(type, selectFields, filters);
        }
        String flexPath = joinFlex(type, joinType == OrmJoinType.FORCE_INNER);
        if (flexPath == null) {
            throw new IllegalArgumentException("Entity " + entityName + " has no assist-dimension (flex) property");
        }
        int index = 0;
        for (AssistFilterEntry entry : assistEntries) {
            String path = flexPath + "." + entry.getProperty();
            String alias = aliasByProperty ? entry.getProperty() : VALUE_ALIAS + (index == 0 ? "" : String.valueOf(index));
            selectFields.add(path + " " + alias);
            if (!entry.getValues().isEmpty()) {
                filters.add(new QFilter(path, "in", new ArrayList<>(entry.getValues())));
            }
            index++;
        }
        return new FlexDynamicOrmVO(type, selectFields, filters);
    }

    /** As buildWithAccountSet with the assist entries of the report filter's flex items. */
    public static FlexDynamicOrmVO buildWithAccountSet(String entityName, ReportQueryParam param, Set<Long> accountIds,
            boolean innerJoin) {
        return buildWithAccountSet(entityName, FlexUtils.buildAssistFilterInfo(param.getFilter(), null), accountIds,
                innerJoin);
    }

    /**
     * As build, the values aliased assval, assval1, ... and left-joined unless innerJoin, for the
     * rows of the given accounts: when the set holds account ids, a filter keeps the rows of their
     * masters (the entity's account column holds the account master id).
     */
    public static FlexDynamicOrmVO buildWithAccountSet(String entityName, Collection<AssistFilterEntry> assistEntries,
            Set<Long> accountIds, boolean innerJoin) {
        FlexDynamicOrmVO vo = build(entityName, assistEntries, innerJoin ? OrmJoinType.FORCE_INNER : null, false);
        if (accountIds == null || accountIds.isEmpty()) {
            return vo;
        }
        Set<Long> masters = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "masterid",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            masters.add(account.getLong("masterid"));
        }
        List<QFilter> filters = vo.getFilters();
        filters.add(new QFilter("account", "in", masters));
        return new FlexDynamicOrmVO(vo.getMainEntityType(), vo.getSelectFields(), filters);
    }

    /**
     * Finds the flex property on the entity or on one of its entries, sets its join on this copy
     * of the type and gives its path; null when the entity has none.
     */
    private static String joinFlex(DynamicObjectType type, boolean innerJoin) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof FlexProp) {
                type.registerProperty(((FlexProp) property).withInnerJoin(innerJoin));
                return property.getName();
            }
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                String inEntry = joinFlex(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(),
                        innerJoin);
                if (inEntry != null) {
                    return property.getName() + "." + inEntry;
                }
            }
        }
        return null;
    }
}
