/*
 * Stand-in for the finance base-data module (kd.fi.bd): what FlexDynamicOrmBuildHelper builds for
 * one entity: the entity type to query with (its flex property joined as asked), the select items
 * that read the assist values ("assgrp.f0001 f0001") and the filters on the asked values.
 */
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO {

    private final MainEntityType mainEntityType;
    private final List<String> selectFields;
    private final List<QFilter> filters;

    public FlexDynamicOrmVO(MainEntityType mainEntityType, List<String> selectFields, List<QFilter> filters) {
        this.mainEntityType = mainEntityType;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    /** The select items, one per assist dimension, in the order of the assist entries. */
    public List<String> getSelectFields() {
        return new ArrayList<>(selectFields);
    }

    /** The filters on the asked assist values; a fresh list that callers may extend. */
    public List<QFilter> getFilters() {
        return new ArrayList<>(filters);
    }
}
