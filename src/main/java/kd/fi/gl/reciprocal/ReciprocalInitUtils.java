package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * Reads what the reciprocal initialisation of an account left behind.
 */
public class ReciprocalInitUtils {

    private ReciprocalInitUtils() {
    }

    /**
     * The entries of the balance carry-over vouchers (sourcetype
     * BalanceCarryOverUtils.CARRYOVER_SOURCETYPE) that the end of the account's reciprocal
     * initialisation made in the book: vouchers of the book's org and book type in the end-init
     * period, entries on any version of the account (same master) with the asked assist values.
     * Asked values of a tree assist (treeAssists, whose base data flexFieldToEntity names) take
     * in their subordinate values too. Columns: id (the entry), debitfor, creditfor, debitlocal,
     * creditlocal, assgrp, currency and one column per assist entry, named by its property; the
     * filters (may be null) narrow the entries further.
     */
    public static DataSet queryCarryOverVch(AccountBookInfo book, DynamicObject account,
            List<AssistFilterEntry> assistEntries, long endInitPeriodId, List<QFilter> filters,
            Map<String, String> flexFieldToEntity, List<String> treeAssists) {
        List<AssistFilterEntry> entries = new ArrayList<>(assistEntries.size());
        for (AssistFilterEntry entry : assistEntries) {
            String entity = flexFieldToEntity.get(entry.getProperty());
            entries.add(treeAssists.contains(entry.getProperty()) && entity != null && !entry.getValues().isEmpty()
                    ? new AssistFilterEntry(entry.getProperty(), withSubordinates(entity, entry.getValues()))
                    : entry);
        }
        FlexDynamicOrmVO flexOrm = FlexDynamicOrmBuildHelper.build("gl_voucher", entries, OrmJoinType.FORCE_INNER, true);
        Set<Long> accountIds = new HashSet<>();
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id",
                new QFilter[]{new QFilter("masterid", "=", account.getLong("masterid"))})) {
            accountIds.add(version.getLong("id"));
        }
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("org", "=", book.getOrgId()));
        all.add(new QFilter("booktype", "=", book.getBookTypeId()));
        all.add(new QFilter("period", "=", endInitPeriodId));
        all.add(new QFilter("sourcetype", "=", BalanceCarryOverUtils.CARRYOVER_SOURCETYPE));
        all.add(new QFilter("entries.account", "in", accountIds));
        if (filters != null) {
            all.addAll(filters);
        }
        all.addAll(flexOrm.getFilters());
        List<String> select = new ArrayList<>();
        select.add("entries.id id,entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,"
                + "entries.creditlocal creditlocal,entries.assgrp assgrp,entries.currency currency");
        select.addAll(flexOrm.getSelectFields());
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", flexOrm.getMainEntityType());
        return orm.queryDataSet(ReciprocalInitUtils.class.getName(), "gl_voucher", String.join(",", select),
                all.toArray(new QFilter[0]));
    }

    /** The values with every value below them in the tree base data (its parent property). */
    private static Set<Object> withSubordinates(String entity, Set<Object> values) {
        Set<Object> all = new LinkedHashSet<>(values);
        Set<Object> level = new HashSet<>(values);
        while (!level.isEmpty()) {
            Set<Object> children = new HashSet<>();
            for (DynamicObject child : QueryServiceHelper.query(entity, "id",
                    new QFilter[]{new QFilter("parent", "in", level)})) {
                if (all.add(child.getLong("id"))) {
                    children.add(child.getLong("id"));
                }
            }
            level = children;
        }
        return all;
    }
}
