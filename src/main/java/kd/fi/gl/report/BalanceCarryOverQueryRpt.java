/*
 * Builds a report of general-ledger balances whose assist-dimension values no longer match how
 * their leaf account is set up now. query reads the filter into the shared param, loads the leaf
 * accounts valid at the chosen period and the assist types named by the flex filters, then sends
 * the matching accounts' balances through one or both handlers depending on the selected business
 * types. Each handler compares a balance's stored assist values with the account's assist entries
 * and keeps one BalanceCarryOverContext per flagged balance id. generateResult turns those
 * contexts into a DataSet with fixed, common-assist and multi-currency columns, and getColumns
 * relies on the state query has already filled in.
 */
package kd.fi.gl.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * 余额结转核算维度差异查询报表
 */
public class BalanceCarryOverQueryRpt extends AbstractReportListDataPlugin {

    /**
     * Property names of every flex filter item, filled by initAssist; used to decide which
     * accounts carry one of the filtered assist types.
     */
    private List<String> allAssist = new ArrayList<>(4);

    /**
     * Subset of allAssist whose value entity is tree shaped (org, admin org, admin division, or an
     * entity with parent and aliased isleaf fields); only these go through the tree check.
     */
    private List<String> treeAssists = new ArrayList<>(4);

    /**
     * Maps an assist type's flexfield to the entity id its values come from, filled by
     * fillAssistTypeName; org sources carry a "+func" suffix, and assist-data types map to
     * bos_assistantdata_detail.
     */
    private Map<String, String> flexfield2entyrId = new HashMap<>(4);

    /**
     * Flexfield to display name of the assist type, used to turn flexfield sets into readable
     * difference messages.
     */
    private Map<String, String> flexfield2name = new HashMap<>(4);

    /**
     * Leaf accounts selected by initAccount; both query branches iterate this set.
     */
    private Set<DynamicObject> leafAccounts = new HashSet<>(16);

    //key:会计科目masterid  value：会计科目动态对象
    Map<Long,DynamicObject> masterid2leafAccounts = new HashMap<>(16);

    /**
     * Leaf accounts that have at least one tree-type assist among the filtered ones;
     * handleTreeTypeAccBalance reads balances only for these.
     */
    Set<DynamicObject> pendingTreeTypeAccount = new HashSet<>(16);

    /**
     * Shared across both handlers and passed to every BalanceCarryOverUtils.getAssgrpValueMap call
     * together with the assist group id and its raw value.
     */
    private Map<Long, Map<String, Object>> assgrpId2Value = new HashMap<>(16);

    /**
     * Holds the filter-derived settings (org, book type, account table, period, local currency,
     * business-type flags); initParam must run before anything else reads it.
     */
    private BalanceCarryOverParam param = new BalanceCarryOverParam();

    /**
     * Select list for gl_balance; %1$s receives the common assist columns and %2$s the
     * multi-currency end-balance columns, each piece ending in a comma so the following field
     * still parses.
     */
    private static final String balanceField = "id,org,%1$s booktype,accounttable,account,assgrp,assgrp.value value,currency,measureunit,period,%2$s endqty,endfor,endlocal";

    /**
     * Account fields loaded from bd_accountview, including each assist entry's type, flexfield,
     * detail and required flags.
     */
    private static final String accountField = "number,longnumber,startdate,enddate,id,masterid,dc,"
            + "checkitementry.asstactitem,checkitementry.asstactitem.flexfield,checkitementry.isdetail,"
            + "checkitementry.isrequire,checkitementry.enaccheck";

    /**
     * The six multi-currency column keys the report layout may contain; dealMulCurVisible hides
     * any of them that no enabled currency config produces.
     */
    private static final List<String> ALL_MUL_CUR_FIELD = Arrays.asList("debitgrplocalcurrency", "debitseclocalcurrency",
            "debittrdlocalcurrency", "creditgrplocalcurrency", "creditseclocalcurrency", "credittrdlocalcurrency");

    //核算维度基本类型
    private static final String assistType = "bd_asstacttype";

    /**
     * Common assists configured for the org and book type; their count fixes how many comassistNid
     * columns are selected and output.
     */
    private List<CommonAssist> comassist = new ArrayList<>(2);

    /**
     * Enabled multi-currency configs for the org and book type, set in initParam and read by
     * filter, select-list, amount and column code.
     */
    private Collection<LocalCurrencyConfigVO> mulCurConfigVOs;

    private static final long INIT_VERSION_DATE = -2209017600000L;//1900-1-1

    /**
     * Milliseconds per day, 86,400,000, used to turn a start-date offset into whole days.
     */
    private static final long day = 24*60*60*1000L;

    /**
     * Entry point: fills param, accounts and assist types in that order, since each step reads
     * what the previous one stored, then picks handlers by the business-type flags. With none of
     * the three flags set finalContext stays empty and the result has no rows.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        Map<Long, BalanceCarryOverContext> finalContext = new HashMap<>(16);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //初始化param参数
        this.initParam(filterInfo);
        //初始化会计科目
        this.initAccount(filterInfo);
        //初始化核算维度
        this.initAssist(filterInfo);
        // Tree check requested: split the accounts into those with a filtered tree-type assist
        // and, when add or delete checks are also requested, other versioned accounts carrying a
        // filtered assist.
        if(param.isHasTreeBaseAddLeafType()) {
            Boolean isHasTreeAssist;
            List<Long> otherTypeHasVersionAccounts = new ArrayList<>(16);
            for(DynamicObject account : leafAccounts) {
                isHasTreeAssist = false;
                boolean containAssist = false;
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                if(assistEntries != null) {
                    for (DynamicObject assistRow : assistEntries) {
                        DynamicObject assist = assistRow.getDynamicObject("asstactitem");
                        // The first tree-type entry ends the scan and marks the account as tree
                        // pending, so such an account never lands in otherTypeHasVersionAccounts
                        // as well.
                        if(treeAssists.contains(assist.getString("flexfield"))) {
                            pendingTreeTypeAccount.add(account);
                            isHasTreeAssist = true;
                            containAssist = true;
                            break;
                        }
                        if(allAssist.contains(assist.getString("flexfield"))) {
                            containAssist = true;
                        }
                    }
                }
                // Only accounts whose start date differs from the initial version date and that
                // carry a filtered assist are checked for added required or deleted assists here;
                // with no flex filters containAssist never becomes true.
                if(!isHasTreeAssist && (param.isHasAddMustInputAssType() || param.isHasDeleteAssType())
                        && containAssist && isVersion(account.getDate("startdate").getTime())) {
                    otherTypeHasVersionAccounts.add(account.getLong("masterid"));
                }
            }
            // Tree results come first; putAll then lets the add/delete results for the other
            // accounts overwrite any entry with the same balance id.
            finalContext = handleTreeTypeAccBalance();
            if (otherTypeHasVersionAccounts.size() > 0) {
                finalContext.putAll(this.handleAddMustInputAndDeleteAssTypeAccBalance(otherTypeHasVersionAccounts));
            }
        } else if(param.isHasAddMustInputAssType() || param.isHasDeleteAssType()){
            // No tree check: every versioned leaf account is a candidate, limited to accounts
            // carrying a filtered assist when any flex filter is given.
            List<Long> versionAccountMasterids = new ArrayList<>(leafAccounts.size());
            for(DynamicObject account : leafAccounts) {
                if(isVersion(account.getDate("startdate").getTime())) {
                    // No flex filter items means no assist restriction, so every versioned account
                    // is taken.
                    if(allAssist.isEmpty()) {
                        versionAccountMasterids.add(account.getLong("masterid"));
                    }else {
                        DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                        for (DynamicObject assistRow : assistEntries) {
                            DynamicObject assist = assistRow.getDynamicObject("asstactitem");
                            if(allAssist.contains(assist.getString("flexfield"))) {
                                // An account matching several filtered assists is added once per
                                // match; the list only feeds an "in" filter, so repeats return no
                                // extra balances.
                                versionAccountMasterids.add(account.getLong("masterid"));
                            }
                        }
                    }
                }
            }
            finalContext = handleAddMustInputAndDeleteAssTypeAccBalance(versionAccountMasterids);
        }
        return generateResult(finalContext);
    }

    /**
     * Tells whether an account start date lies at least one whole day away from INIT_VERSION_DATE.
     * Integer division truncates toward zero, so a start 5 hours after it gives 0 and false, while
     * 2 days after gives 2 and true; a start 12 hours before also gives 0.
     */
    private boolean isVersion(long time) {
        return (time - INIT_VERSION_DATE)/day != 0;
    }

    /**
     * Reads balances of the given account master ids and keeps those where a required assist has
     * no value (added required assist) or a stored assist is no longer on the account (deleted
     * assist), as requested by the flags.
     */
    private Map<Long,BalanceCarryOverContext> handleAddMustInputAndDeleteAssTypeAccBalance(List<Long> versionAccountMasterids) {
        Map<Long, BalanceCarryOverContext> finalCotext = new HashMap<>(16);
        // Ordered by account; rows are read once, and the DataSet is closed in the finally block
        // even when building a context throws.
        DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
                this.getBalanceField(), getBalanceFilter(versionAccountMasterids), "account");
        try {
            for (Row row : balance) {
                Set<String> addMustInputAssists = new HashSet<>(4);
                Set<String> deleteAssists = new HashSet<>(4);
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                Map<String,Object> assgrpValueMap = BalanceCarryOverUtils.getAssgrpValueMap(assgrpId,assgrpValue, assgrpId2Value);
                // Balance "account" holds the account master id; the filter uses only master ids
                // taken from masterid2leafAccounts, so the lookup finds the account.
                DynamicObject account = masterid2leafAccounts.get(row.getLong("account"));
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                // Flexfield to {name, isrequire, isdetail}, later stored in the context and
                // rendered in the curassgrp column.
                Map<String, Object[]> accountAssists = new HashMap<>(assistEntries.size());
                for (DynamicObject assistRow : assistEntries) {
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    accountAssists.put(flexfield, new Object[]{
                            assistRow.getDynamicObject("asstactitem").getString("name"),
                            assistRow.getBoolean("isrequire"),
                            assistRow.getBoolean("isdetail")});

                    // A null value map counts as no stored values, so every required assist of the
                    // account is reported as missing.
                    if (assistRow.getBoolean("isrequire")
                            && (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null)) {
                        addMustInputAssists.add(flexfield);
                    }
                }
                // Any stored flexfield the account no longer lists counts as deleted. Example:
                // account has f1 (required) and f2 (required), balance stores f1 and f3, giving
                // add {f2} and delete {f3}.
                if (assgrpValueMap != null) {
                    for (Map.Entry<String,Object> entry : assgrpValueMap.entrySet()) {
                        if (!accountAssists.containsKey(entry.getKey())) {
                            deleteAssists.add(entry.getKey());
                        }
                    }
                }
                // A balance is kept only for a requested check that actually found something, so a
                // balance with only deleted assists is dropped when only the add-required check is
                // on.
                if ((param.isHasAddMustInputAssType() && addMustInputAssists.size() > 0) || (param.isHasDeleteAssType() && deleteAssists.size() > 0)) {
                    finalCotext.put(row.getLong("id"), createBalanceCarryOver(row, addMustInputAssists, deleteAssists, accountAssists));
                }
            }
        }finally {
            if (balance != null) {
                balance.close();
            }
        }
        return finalCotext;
    }

    /**
     * Finds balances of tree-pending accounts that hold a detail value of a tree-type assist among
     * the values getUnleafeValue returns, and marks those flexfields as tree base add leaf.
     * Balances not flagged this way are kept afterwards only if the add/delete checks apply and
     * found something.
     */
    private Map<Long,BalanceCarryOverContext> handleTreeTypeAccBalance() {
        Map<Long,BalanceCarryOverContext> finalCotext = new HashMap<>(16);
        List<Long> pendingAccMasterIds = new ArrayList<>(pendingTreeTypeAccount.size());
        for(DynamicObject account : pendingTreeTypeAccount) {
            pendingAccMasterIds.add(account.getLong("masterid"));
        }
        // Key from getKey(flexfield, valueId) to the ids of balances holding that value.
        Map<String,List<Long>> detailValueId2Balance = new HashMap<>(16);
        // Flexfield to every detail value id seen for it, the input to getUnleafeValue.
        Map<String,List<Long>> flexfield2ValueIds = new HashMap<>(16);
        // Context for every balance read; flagged entries are moved out of it, so what remains is
        // unflagged.
        Map<Long, BalanceCarryOverContext> balanceCarryOverContextMap = new HashMap<>(16);
        DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
                this.getBalanceField(), this.getBalanceFilter(pendingAccMasterIds),"account");
        try {
            for(Row row : balance) {
                Set<String> addMustInputAssists = new HashSet<>(4);
                Set<String> deleteAssists = new HashSet<>(4);
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                Map<String,Object> assgrpValueMap = BalanceCarryOverUtils.getAssgrpValueMap(assgrpId,assgrpValue,assgrpId2Value);
                DynamicObject account = masterid2leafAccounts.get(row.getLong("account"));
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                Map<String,Object[]> accountAssists = new HashMap<>(assistEntries.size());
                for(DynamicObject assistRow : assistEntries) {
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    accountAssists.put(flexfield,new Object[]{
                            assistRow.getDynamicObject("asstactitem").getString("name"),
                            assistRow.getBoolean("isrequire"),
                            assistRow.getBoolean("isdetail")});
                    // Only detail-level entries of tree-type assists are tracked, and only when
                    // the balance stores a value for that flexfield.
                    if(assgrpValueMap != null && treeAssists.contains(flexfield) && assistRow.getBoolean("isdetail")) {//树型且明细核算，treeAssists在initAssits已经初始化了
                        Object value = assgrpValueMap.get(flexfield);
                        if(value != null){
                            // The stored value is parsed as a long id; a value with a non-numeric
                            // string would throw NumberFormatException here.
                            long valueId = Long.parseLong(value.toString());
                            List<Long> balanceIds = detailValueId2Balance.get(getKey(flexfield,valueId));
                            //记录当前核算属性值明细核算且树型
                            if(balanceIds == null){
                                balanceIds = new ArrayList<>(16);
                                detailValueId2Balance.put(getKey(flexfield,valueId),balanceIds);
                            }
                            // Several balances can hold the same value, so ids are collected in a
                            // list per key.
                            balanceIds.add(row.getLong("id"));
                            //记录当前核算类型树型且明细核算的所有值
                            List<Long> valueIds = flexfield2ValueIds.get(flexfield);
                            if(valueIds == null){
                                valueIds = new ArrayList<>(16);
                                flexfield2ValueIds.put(flexfield,valueIds);
                            }
                            // The same value id can be appended once per balance that holds it.
                            valueIds.add(valueId);
                        }
                    }
                    if(assistRow.getBoolean("isrequire")   //必录且余额表上的核算维度获取不到
                            && (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null)) {
                        addMustInputAssists.add(flexfield);
                    }
                }
                if(assgrpValueMap != null) {
                    for(Map.Entry<String,Object> entry : assgrpValueMap.entrySet()) {
                        if(!accountAssists.containsKey(entry.getKey())){
                            deleteAssists.add(entry.getKey());
                        }
                    }
                }
                // Every balance gets a context here, flagged or not; the decision whether to
                // report it happens after the loop.
                balanceCarryOverContextMap.put(row.getLong("id"),createBalanceCarryOver(row,addMustInputAssists,deleteAssists,accountAssists));
            }
        }finally {
            if(balance != null) {
                balance.close();
            }
        }
        Map<String,List<Long>> flexfield2UnLeafValues = new HashMap<>(flexfield2ValueIds.size());
        for(Map.Entry<String,List<Long>> flexfield2ValueIdsEntry : flexfield2ValueIds.entrySet()) {
            // Asks the utility, per flexfield, for its values to report, using the
            // flexfield-to-entity map; flexfields with an empty answer are skipped.
            List<Long> unLeafValues = BalanceCarryOverUtils.getUnleafeValue(flexfield2ValueIdsEntry.getKey(),flexfield2ValueIdsEntry.getValue(),flexfield2entyrId);
            if(unLeafValues.size() > 0) {
                flexfield2UnLeafValues.put(flexfield2ValueIdsEntry.getKey(),unLeafValues);
            }
        }
        for(Map.Entry<String,List<Long>> entry : flexfield2UnLeafValues.entrySet()) {
            String Flexfield = entry.getKey();
            for(Long detailAssistId : entry.getValue()) {
                // Each balance holding a returned value for this flexfield is flagged.
                for(Long balanceId : detailValueId2Balance.get(getKey(Flexfield,detailAssistId))) {
                    // A balance flagged for a second flexfield is already in finalCotext and no
                    // longer in balanceCarryOverContextMap, so it must be fetched from finalCotext
                    // first, or remove would return null.
                    BalanceCarryOverContext fianlBalanceCarrOverContext = finalCotext.get(balanceId);
                    if(fianlBalanceCarrOverContext == null) {
                        // Removing moves the context, so the add/delete pass below never sees a
                        // tree-flagged balance a second time.
                        fianlBalanceCarrOverContext = balanceCarryOverContextMap.remove(balanceId);
                    }
                    AssistDifferentMsgContext assistDiff = fianlBalanceCarrOverContext.getAssistDifferentMsg();
                    if(assistDiff == null) {
                        // A balance without added or deleted assists has no difference context
                        // yet, so one is created before the tree flag is added.
                        assistDiff = new AssistDifferentMsgContext();
                    }
                    Set<String> treeBaseAddLeaf = assistDiff.getTreeBaseAddLeaf();
                    if(treeBaseAddLeaf == null) {
                        treeBaseAddLeaf = new HashSet<>(4);
                    }
                    treeBaseAddLeaf.add(Flexfield);
                    assistDiff.setTreeBaseAddLeaf(treeBaseAddLeaf);
                    fianlBalanceCarrOverContext.setAssistDifferentMsg(assistDiff);
                    finalCotext.put(balanceId,fianlBalanceCarrOverContext);
                }
            }
        }
        // Remaining unflagged balances are reported only when the add-required or delete check is
        // on and found something for them.
        if(param.isHasAddMustInputAssType() || param.isHasDeleteAssType()) {
            for(Map.Entry<Long, BalanceCarryOverContext> entry : balanceCarryOverContextMap.entrySet()) {
                BalanceCarryOverContext balanceCarryOverContext = entry.getValue();
                if(param.isHasAddMustInputAssType()) {
                    AssistDifferentMsgContext assistDiff = balanceCarryOverContext.getAssistDifferentMsg();
                    if (assistDiff != null && assistDiff.getAddMustInputAssists() != null
                            && assistDiff.getAddMustInputAssists().size() > 0) {
                        // Adds the context only when the key is absent; both checks can match the
                        // same balance, and the second compute then keeps the first.
                        finalCotext.compute(entry.getKey(), (k,v) -> {
                            if(v == null) {
                                return balanceCarryOverContext;
                            }
                            return v;
                        });
                    }
                }
                if(param.isHasDeleteAssType()) {
                    AssistDifferentMsgContext assistDiff = balanceCarryOverContext.getAssistDifferentMsg();
                    if (assistDiff != null && assistDiff.getDeleteAssists() != null
                            && assistDiff.getDeleteAssists().size() > 0) {
                        finalCotext.compute(entry.getKey(), (k,v) -> {
                            if(v == null) {
                                return balanceCarryOverContext;
                            }
                            return v;
                        });
                    }
                }
            }
        }
        return finalCotext;
    }

    /**
     * Copies one balance row into a context and splits its end balance into debit and credit
     * parts. A difference context is attached only when the add or delete set is non-empty, so
     * tree-only flags get theirs later in handleTreeTypeAccBalance.
     */
    private BalanceCarryOverContext createBalanceCarryOver(Row row,Set<String> addMustInputAssists,
                                                     Set<String> deleteAssists,Map<String,Object[]> accountAssists) {
        BalanceCarryOverContext balanceCarryOver = new BalanceCarryOverContext();
        balanceCarryOver.setBalanceId(row.getLong("id"));
        balanceCarryOver.setOrgId(row.getLong("org"));
        balanceCarryOver.setBookTypeId(row.getLong("booktype"));
        balanceCarryOver.setAccountTableId(row.getLong("accounttable"));
        balanceCarryOver.setAccountMasterId(row.getLong("account"));
        balanceCarryOver.setAccountNumber(masterid2leafAccounts.get(row.getLong("account")).getString("number"));
        balanceCarryOver.setAssgrpId(row.getLong("assgrp"));
        balanceCarryOver.setPeriodId(row.getLong("period"));
        balanceCarryOver.setCurrencyId(row.getLong("currency"));
        balanceCarryOver.setCurAccountAssist(accountAssists);
        balanceCarryOver.setLocalCurrencyId(param.getCurrencyLocal());
        balanceCarryOver.setSearchPeriodId(param.getPeriod());
        balanceCarryOver.setMeasureunit(row.getLong("measureunit"));
        balanceCarryOver.setEndqty(row.getBigDecimal("endqty"));
        BigDecimal endfor = row.getBigDecimal("endfor");
        BigDecimal endlocal = row.getBigDecimal("endlocal");
        String dc = masterid2leafAccounts.get(row.getLong("account")).getString("dc");
        // By account direction: dc "1" keeps the signed amounts on the debit side; any other dc
        // puts them on credit negated. Example: dc "-1" with endfor -100 gives creditFor 100;
        // endfor 30 gives creditFor -30.
        if (param.isShowByActDC()) {
            if ("1".equals(dc)) {
                balanceCarryOver.setDebitFor(endfor);
                balanceCarryOver.setCreditFor(BigDecimal.ZERO);
                balanceCarryOver.setDebitLocal(endlocal);
                balanceCarryOver.setCreditLocal(BigDecimal.ZERO);
            } else {
                balanceCarryOver.setDebitFor(BigDecimal.ZERO);
                balanceCarryOver.setCreditFor(endfor.negate());
                balanceCarryOver.setDebitLocal(BigDecimal.ZERO);
                balanceCarryOver.setCreditLocal(endlocal.negate());
            }
        } else {
            // By sign of endfor only: positive goes to debit, zero or negative to credit negated.
            // The local amount follows endfor's side, so endfor 0 with endlocal 50 gives
            // creditLocal -50.
            if(endfor.compareTo(BigDecimal.ZERO) > 0){
                balanceCarryOver.setDebitFor(endfor);
                balanceCarryOver.setCreditFor(BigDecimal.ZERO);
                balanceCarryOver.setDebitLocal(endlocal);
                balanceCarryOver.setCreditLocal(BigDecimal.ZERO);
            }else {
                balanceCarryOver.setDebitFor(BigDecimal.ZERO);
                balanceCarryOver.setCreditFor(endfor.negate());
                balanceCarryOver.setDebitLocal(BigDecimal.ZERO);
                balanceCarryOver.setCreditLocal(endlocal.negate());
            }
        }
        if(addMustInputAssists.size() >0 || deleteAssists.size() >0) {
            AssistDifferentMsgContext assistDif = new AssistDifferentMsgContext();
            assistDif.setAddMustInputAssists(addMustInputAssists);
            assistDif.setDeleteAssists(deleteAssists);
            balanceCarryOver.setAssistDifferentMsg(assistDif);
        }
        // Reads comassist1id..comassistNid, the aliases getComassistField added to the select
        // list, in order; the output columns rely on this order and count.
        for (int i=1; i<=comassist.size(); i++) {
            balanceCarryOver.addComassistId(row.getLong("comassist"+i+"id"));
        }
        // Multi-currency ids and amounts follow the same debit/credit rule, with the same dc value
        // and endfor.
        setMulCurrencyId(balanceCarryOver);
        setMulCurrencyAmount(balanceCarryOver, dc, endfor, getMulCurrencyAmount(row));

        return balanceCarryOver;
    }

    private void setAmount() {

    }

    /**
     * Balances of the given account master ids in the selected org, book type and account table,
     * valid at the selected period (start period at or before it, end period among those
     * PeriodUtil returns for ">" that period), with a nonzero end amount, plus the common assist
     * filters in param.
     */
    private QFilter[] getBalanceFilter(List<Long> pendingAccMasterIds) {
        List<QFilter> balanceFilters = new ArrayList<>(10);
        balanceFilters.add(new QFilter("org", "=", param.getOrg()));
        balanceFilters.add(new QFilter("booktype", "=", param.getBookType()));
        balanceFilters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        balanceFilters.add(new QFilter("account", "in", pendingAccMasterIds));
        balanceFilters.add(new QFilter("period", "<=", param.getPeriod()));
        balanceFilters.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", param.getPeriod(), new Long[]{param.getOrg()})));
        // A balance passes if endfor or endlocal is nonzero; each enabled multi-currency config
        // adds its end-balance field as one more nonzero alternative.
        QFilter amountFilter = new QFilter("endfor", "!=", BigDecimal.ZERO).or("endlocal", "!=", BigDecimal.ZERO);
        for(LocalCurrencyConfigVO localCurrencyConfigVO : mulCurConfigVOs) {
            amountFilter.or(localCurrencyConfigVO.getBalanceField(MCT.END).getMetaId(), "!=", BigDecimal.ZERO);
        }
        balanceFilters.add(amountFilter);
        balanceFilters.addAll(param.getComAssistFiltersForBal());
        return balanceFilters.toArray(new QFilter[0]);
    }

    /**
     * Reads the business types, org, book type, start period and account table from the filter
     * into param, with the book's base currency, the direction display setting, common assists and
     * enabled multi-currency configs. The filter items are cast without null checks, so all of
     * them must be set.
     */
    private void initParam(FilterInfo filterInfo) {
        FilterItemInfo bizTypeInfo = filterInfo.getFilterItem("biztype");
        Object bizType = bizTypeInfo.getValue();
        // Comma-separated codes: "1" adds-required check, "2" delete check, "3" tree check; "1,3"
        // turns on the first and third. Split does not trim, so " 3" matches nothing.
        List<String> bizTypes = getBizType(bizType.toString());
        for(String type : bizTypes) {
            if("1".equals(type)) {
                param.setHasAddMustInputAssType(true);
            }
            if("2".equals(type)) {
                param.setHasDeleteAssType(true);
            }
            if("3".equals(type)) {
                param.setHasTreeBaseAddLeafType(true);
            }
        }
        DynamicObject org = (DynamicObject) filterInfo.getFilterItem("org").getValue();
        DynamicObject bookType = (DynamicObject) filterInfo.getFilterItem("booktype").getValue();
        DynamicObject startPeriod = (DynamicObject) filterInfo.getFilterItem("startperiod").getValue();
        DynamicObject accountTable = (DynamicObject) filterInfo.getFilterItem("accounttable").getValue();
        param.setOrg(org.getLong("id"));
        param.setBookType(bookType.getLong("id"));
        param.setPeriod(startPeriod.getLong("id"));
        param.setAccountTable(accountTable.getLong("id"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
        param.setCurrencyLocal(bookInfo.getBaseCurrencyId());
        param.setShowByActDC(ReportUtils.getShowByActDCSysParam(org.getLong("id")));
        param.setFilterInfo(filterInfo);
        Optional<ComAssistTable> assistTable = ComAssistTable.get(param.getOrg(), param.getBookType());
        // When the org and book type have no common assist table, no common assist columns are
        // used.
        comassist = assistTable.isPresent() ? assistTable.get().getCommonAssists() : new ArrayList<>(2);
        mulCurConfigVOs = LocalCurrencyConfigService.queryEnableCurrencies(param.getOrg(),param.getBookType());
    }

    /**
     * Splits the business-type value on commas; an empty piece or unknown code is ignored by
     * initParam.
     */
    private List<String> getBizType(String biztype) {
        String [] typeArray = biztype.split(",");
        List<String> bizTypes = Arrays.asList(typeArray);

        return bizTypes;
    }

    /**
     * Loads leaf accounts of the account table that are valid on the selected period's end date
     * (start date on or before it, end date after it) and passes the org data filter, then keeps
     * all of them or those under the selected accounts.
     */
    private void initAccount(FilterInfo filterInfo) {
        FilterItemInfo accountInfo = filterInfo.getFilterItem("account");
        FilterItemInfo orgInfo = filterInfo.getFilterItem("org");
        FilterItemInfo periodInfo = filterInfo.getFilterItem("startperiod");
        FilterItemInfo accountTableInfo = filterInfo.getFilterItem("accounttable");

        DynamicObjectCollection accountInfos = (DynamicObjectCollection) accountInfo.getValue();
        DynamicObject org = (DynamicObject) orgInfo.getValue();
        long orgId = org.getLong("id");
        DynamicObject period = (DynamicObject) periodInfo.getValue();
        DynamicObject accountTable = (DynamicObject) accountTableInfo.getValue();
        QFilter accountF = AccountUtils.getAccountDataFilter(orgId, accountTable.getLong("id"));
        QFilter startF = new QFilter("startdate", "<=", period.getDate("enddate"));
        QFilter endF = new QFilter("enddate", ">", period.getDate("enddate"));
        QFilter leafF = new QFilter("isleaf", "=", true);
        QFilter accountTableF = new QFilter("accounttable", "=", accountTable.getLong("id"));
        Map<Object, DynamicObject> accountDyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", accountField, new QFilter[]{accountF, accountTableF, startF, endF, leafF});
        // No selected accounts means every loaded leaf account is used.
        if(CollectionUtils.isEmpty(accountInfos)){
            for(Map.Entry<Object, DynamicObject> entry : accountDyns.entrySet()) {
                DynamicObject account = entry.getValue();
                leafAccounts.add(account);
                masterid2leafAccounts.put(account.getLong("masterid"), account);
            }
        }else {
            Set<String> accountLongNumbers = new HashSet<>(16);
            for(DynamicObject account: accountInfos) {
                accountLongNumbers.add(account.getString("longnumber"));
            }
            for(Map.Entry<Object, DynamicObject> entry : accountDyns.entrySet()) {
                DynamicObject account = entry.getValue();
                String longNumber = account.getString("longnumber");
                for(String parentLongNumber : accountLongNumbers) {
                    // A plain prefix test on longnumber: selecting "1001" keeps a leaf whose
                    // longnumber begins with "1001". An account under two selected ancestors is
                    // put again, which the map overwrites with the same value.
                    if (longNumber.startsWith(parentLongNumber)) {
                        leafAccounts.add(account);
                        masterid2leafAccounts.put(account.getLong("masterid"), account);
                    }
                }
            }
        }
    }

    /**
     * Collects flex filter property names and marks those whose value entity is tree shaped.
     * fillAssistTypeName must run first because the entity lookup reads flexfield2entyrId; a
     * flexfield with no mapped entity is never marked tree.
     */
    private void initAssist(FilterInfo filter) {
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        this.fillAssistTypeName();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            allAssist.add(propName);
            String entityId = flexfield2entyrId.get(propName);
            if(entityId != null) {
                // Org-sourced assists (entity ids "bos_org+func"), admin orgs and admin divisions
                // count as tree types without checking metadata.
                if (entityId.startsWith("bos_org+") || "bos_adminorg".equals(entityId) ||
                        "bd_admindivision".equals(entityId)) {
                    treeAssists.add(propName);
                }else{
                    IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                    Map<String, IDataEntityProperty> fields = ((MainEntityType) dataEntityType).getFields();
                    IDataEntityProperty parent = fields.get("parent");
                    IDataEntityProperty isleaf = fields.get("isleaf");
                    // Other entities count as tree types only if they have both a parent field and
                    // an isleaf field whose alias is not blank.
                    if (parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())) {
                        treeAssists.add(propName);
                    }
                }
            }
        }
    }

    /**
     * Reads every assist type row, recording its display name and, for value types "1" and "2",
     * the entity that holds its values; rows with other value types get only a name.
     */
    private void fillAssistTypeName() {
        DataSet ds = QueryServiceHelper.queryDataSet("", assistType, "name,valuesource,valuetype,flexfield,orgfunc", null, null);
        try {
            for (Row row : ds) {
                flexfield2name.put(row.getString("flexfield"), row.getString("name"));
                String valType = row.getString("valuetype");
                switch (valType) {
                    case "1":
                        //基础资料核算项目
                        String valueSource = row.getString("valuesource");
                        //组织的核算项目对应的值来源为bos_org
                        if("bos_org".equals(valueSource)){
                            // Org sources get "+func" appended, using orgfunc when nonzero and
                            // "15" when it is 0, which gives the "bos_org+" prefix that initAssist
                            // checks.
                            String func = "15";
                            StringBuilder baseType = new StringBuilder(valueSource);
                            long orgfunc = row.getLong("orgfunc");
                            if(orgfunc != 0){
                                func = String.valueOf(orgfunc);
                            }
                            baseType.append("+").append(func);
                            valueSource = baseType.toString();
                        }
                        flexfield2entyrId.put(row.getString("flexfield"), valueSource);
                        break;
                    case "2":
                        //辅助资料核算项目
                        this.flexfield2entyrId.put(row.getString("flexfield"), "bos_assistantdata_detail");
                        break;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Builds the report DataSet. field and datatype are parallel lists, and every row must append
     * values in exactly the same order, including the common assist and multi-currency columns
     * added at the end.
     */
    DataSet generateResult(Map<Long, BalanceCarryOverContext> finalContext) {
        int size = comassist.size();
        List<String> field = new ArrayList<>(16);
        field.add("id");
        field.add("orgid");
        field.add("booktypeid");
        // "accountnumber" is declared Long and receives the account id, while "accountnum" holds
        // the account number string used for sorting.
        field.add("accountnumber");
        field.add("curassgrp");
        field.add("flexfield");
        field.add("debitlocal");
        field.add("creditlocal");
        field.add("debitfor");
        field.add("creditfor");
        field.add("differentmsg");
        field.add("currencyid");
        field.add("currencylocalid");
        field.add("assistdifferentmsg");
        field.add("periodid");
        field.add("accountnum");
        field.add("measureunit");
        field.add("endqty");

        List<DataType> datatype = new ArrayList<>(16);
        datatype.add(DataType.LongType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.StringType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.BigDecimalType);
        datatype.add(DataType.BigDecimalType);
        datatype.add(DataType.BigDecimalType);
        datatype.add(DataType.BigDecimalType);
        datatype.add(DataType.StringType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.StringType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.StringType);
        datatype.add(DataType.LongType);
        datatype.add(DataType.BigDecimalType);

        // One column per common assist, matching the ids createBalanceCarryOver stored in order.
        for (int i=1; i<=size; i++) {
            field.add("comassist"+i+"id");
            datatype.add(DataType.LongType);
        }

        // Three columns per enabled currency: currency id, debit amount and credit amount, named
        // from the lowercased config number.
        for (LocalCurrencyConfigVO mulCurConfigVO : mulCurConfigVOs) {
            String mulCurNumber = mulCurConfigVO.getNumber().toLowerCase();
            field.add(BalanceCarryOverUtils.getMulCurColumnField(mulCurNumber));
            field.add(BalanceCarryOverUtils.getMulCurDebitAmountColumnField(mulCurNumber));
            field.add(BalanceCarryOverUtils.getMulCurCreditAmountColumnField(mulCurNumber));
            datatype.add(DataType.LongType);
            datatype.add(DataType.BigDecimalType);
            datatype.add(DataType.BigDecimalType);
        }

        List<List<Object>> values = new ArrayList<>(16);
        for(Map.Entry<Long, BalanceCarryOverContext> entry : finalContext.entrySet()) {
            BalanceCarryOverContext balanceCarryOverContext = entry.getValue();
            List<Object> row = new ArrayList<>(10);
            row.add(balanceCarryOverContext.getBalanceId());
            row.add(balanceCarryOverContext.getOrgId());
            row.add(balanceCarryOverContext.getBookTypeId());
            // The account row id is looked up by master id, so the output references the leaf
            // account version loaded for the period.
            row.add(masterid2leafAccounts.get(balanceCarryOverContext.getAccountMasterId()).getLong("id"));

            Map<String,Object[]> cruaccoiuntAss = balanceCarryOverContext.getCurAccountAssist();
            StringBuilder curAssStr = new StringBuilder(3);
            // Each assist renders as its name with required/non-required and detail/non-detail
            // labels, in map iteration order.
            for(Map.Entry<String,Object[]> assEntry : cruaccoiuntAss.entrySet()) {
                curAssStr.append(ResManager.loadKDString("%1$s（%2$s，%3$s）；", "BalanceCarryOverQueryRpt_6", "fi-gl-report",
                        new Object[]{assEntry.getValue()[0], (Boolean)assEntry.getValue()[1] ? ResManager.loadKDString("必录", "BalanceCarryOverQueryRpt_2", "fi-gl-report",
                        new Object[0]) : ResManager.loadKDString("非必录", "BalanceCarryOverQueryRpt_3", "fi-gl-report", new Object[0]),
                        (Boolean) assEntry.getValue()[2] ? ResManager.loadKDString("明细", "BalanceCarryOverQueryRpt_4", "fi-gl-report",
                                new Object[0]) : ResManager.loadKDString("非明细", "BalanceCarryOverQueryRpt_5", "fi-gl-report", new Object[0])}));
            }
            // Drops the final character, the separator after the last assist.
            if(curAssStr.length() > 0) {
                curAssStr.delete(curAssStr.length() -1,curAssStr.length());
            }
            row.add(curAssStr.toString());

            row.add(balanceCarryOverContext.getAssgrpId());
            row.add(balanceCarryOverContext.getDebitLocal());
            row.add(balanceCarryOverContext.getCreditLocal());
            row.add(balanceCarryOverContext.getDebitFor());
            row.add(balanceCarryOverContext.getCreditFor());

            // Every context reaching this point has a difference context: handlers keep only
            // contexts with add, delete or tree flags, all of which create one.
            AssistDifferentMsgContext assistDifferentMsgContext = balanceCarryOverContext.getAssistDifferentMsg();
            StringBuilder msg = new StringBuilder();
            Set<String> addMustInput = assistDifferentMsgContext.getAddMustInputAssists();
            if (addMustInput != null && addMustInput.size() > 0) {
                String assistNamesStr = addMustInput.stream().map(assist -> flexfield2name.get(assist)).collect(Collectors.joining(","));
                // The three message parts are joined in a fixed order, add-required, deleted,
                // tree, with a localized semicolon between parts present.
                if (msg.length() > 0) {
                    msg.append(MultiLangPunc.semicolon());
                }
                msg.append(ResManager.loadKDString("无必录核算维度：%s", "BalanceCarryOverQueryRpt_10", "fi-gl-report", new Object[]{assistNamesStr}));
            }
            Set<String> deleteAssist = assistDifferentMsgContext.getDeleteAssists();
            if(deleteAssist != null && deleteAssist.size() > 0) {
                String assistNamesStr = deleteAssist.stream().map(assist -> flexfield2name.get(assist)).collect(Collectors.joining(","));
                if (msg.length() > 0) {
                    msg.append(MultiLangPunc.semicolon());
                }
                msg.append(ResManager.loadKDString("核算维度“%s”被删除。", "BalanceCarryOverQueryRpt_11", "fi-gl-report", new Object[]{assistNamesStr}));
            }
            Set<String> treeBastAddLeaf = assistDifferentMsgContext.getTreeBaseAddLeaf();
            if(treeBastAddLeaf != null && treeBastAddLeaf.size() > 0) {
                String assistNamesStr = treeBastAddLeaf.stream().map(assist -> flexfield2name.get(assist)).collect(Collectors.joining(","));
                if (msg.length() > 0) {
                    msg.append(MultiLangPunc.semicolon());
                }
                msg.append(ResManager.loadKDString("树形“基础资料”新增下级：%s", "BalanceCarryOverQueryRpt_12", "fi-gl-report", new Object[]{assistNamesStr}));
            }
            row.add(msg.toString());
            row.add(balanceCarryOverContext.getCurrencyId());
            row.add(balanceCarryOverContext.getLocalCurrencyId());
            String assistDifferentMsg = "";
            try {
                // The difference context is also written as JSON into assistdifferentmsg; a
                // serialization failure becomes a KDBizException naming the context.
                assistDifferentMsg = JSONUtils.toString(balanceCarryOverContext.getAssistDifferentMsg());
            }catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度差异信息解析异常：%s。","BalanceCarryOverQueryRpt_13","fi-gl-report",new Object[0]),balanceCarryOverContext.toString()));
            }
            row.add(assistDifferentMsg);
            row.add(balanceCarryOverContext.getPeriodId());
            row.add(balanceCarryOverContext.getAccountNumber());
            row.add(balanceCarryOverContext.getMeasureunit());
            row.add(balanceCarryOverContext.getEndqty());

            for (Long comassisid : balanceCarryOverContext.getComassistIds()) {
                row.add(comassisid);
            }
            // The row list is added before the multi-currency values are appended; they still
            // appear because the same list object is held.
            values.add(row);

            for (LocalCurrencyConfigVO mulCurConfigVO : mulCurConfigVOs) {
                String mulCurKey = mulCurConfigVO.getNumber();
                row.add(balanceCarryOverContext.getMulCurrencyId(mulCurKey));
                row.add(balanceCarryOverContext.getDebitMulCurAmountByKey(mulCurKey));
                row.add(balanceCarryOverContext.getCreditMulCurAmountByKey(mulCurKey));
            }
        }
        // Rows come from a HashMap, so the sort on account number is what gives the output a
        // stable order.
        return DataSetHelper.createDatSet(this.getClass(), field, datatype, values).orderBy(new String[]{"accountnum"});
    }

    /**
     * Flattens the column tree, lets the common assist service adjust the assist columns and hides
     * unused multi-currency columns. It reads param and mulCurConfigVOs, so query must have run
     * first on this instance.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = getAllReportColumns(columns);
        ComAssistTableService.modifyReportColumn(ComAssistTable.load(param.getOrg(), param.getBookType()), list);
        dealMulCurVisible(list);
        return columns;
    }

    /**
     * Walks column groups recursively so nested columns are adjusted as well; other column kinds
     * are skipped.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }

    /**
     * Joins flexfield and value id with no separator, e.g. "fx" and 123 give "fx123"; both where
     * keys are written and read go through this method.
     */
    private String getKey(String flexfield,long value) {
        StringBuilder sb = new StringBuilder(28);
        sb.append(flexfield);
        sb.append(value);
        return sb.toString();
    }

    private String getBalanceField() {
        // With two common assists and one currency config whose end field is E: "id,org,comassist1
        // comassist1id,comassist2 comassist2id, booktype,...,period,E, endqty,endfor,endlocal".
        return String.format(balanceField, getComassistField(), getMulCurBalanceField());
    }
    
    private String getComassistField() {
        StringBuilder sb = new StringBuilder();
        for (int i=1; i<=comassist.size(); i++) {
            sb.append("comassist").append(i).append(" comassist").append(i).append("id,");
        }
        return sb.toString();
    }

    /**
     * One end-balance field per enabled config, each followed by a comma so " endqty" still parses
     * after it.
     */
    private String getMulCurBalanceField() {
        StringBuilder sb = new StringBuilder();
        for (LocalCurrencyConfigVO localCurrencyConfigVO : mulCurConfigVOs) {
            sb.append(localCurrencyConfigVO.getBalanceField(MCT.END).getMetaId()).append(",");
        }
        return sb.toString();
    }

    /**
     * Stores, per config number, the currency id that config gives for the balance's org and book
     * type.
     */
    private void setMulCurrencyId(BalanceCarryOverContext balanceCarryOver) {
        for (LocalCurrencyConfigVO localCurrencyConfigVO : mulCurConfigVOs) {
            long currencyId = localCurrencyConfigVO.getCurrencyId(balanceCarryOver.getOrgId(), balanceCarryOver.getBookTypeId());
            balanceCarryOver.setMulCurrencyId(localCurrencyConfigVO.getNumber(), currencyId);
        }
    }

    /**
     * Config number to the row's end balance for that config, read from the columns
     * getMulCurBalanceField selected.
     */
    private Map<String, BigDecimal> getMulCurrencyAmount(Row row) {
        Map<String, BigDecimal> mulCurAmountMap = new HashMap<>(8);
        for (LocalCurrencyConfigVO localCurrencyConfigVO : mulCurConfigVOs) {
            String mulCurKey = localCurrencyConfigVO.getNumber();
            String field = localCurrencyConfigVO.getBalanceField(MCT.END).getMetaId();
            mulCurAmountMap.put(mulCurKey, row.getBigDecimal(field));
        }
        return mulCurAmountMap;
    }

    /**
     * Splits each multi-currency amount with the same rule as the base amounts: by account
     * direction when set, otherwise by the sign of endfor, not the currency's own amount. Example:
     * endfor -5 and amount 8 give credit -8.
     */
    private void setMulCurrencyAmount(BalanceCarryOverContext balanceCarryOver, String accountDc, BigDecimal endfor,
                                      Map<String, BigDecimal> mulCurAmountMap) {
        for (Map.Entry<String, BigDecimal> mulCurAmountEntry : mulCurAmountMap.entrySet()) {
            String mulCurName = mulCurAmountEntry.getKey();
            BigDecimal mulCurAmount = mulCurAmountEntry.getValue();
            if (param.isShowByActDC()) {
                if ("1".equals(accountDc)) {
                    balanceCarryOver.setDebitMulCurAmount(mulCurName, mulCurAmount);
                    balanceCarryOver.setCreditMulCurAmount(mulCurName, BigDecimal.ZERO);
                } else {
                    balanceCarryOver.setDebitMulCurAmount(mulCurName, BigDecimal.ZERO);
                    balanceCarryOver.setCreditMulCurAmount(mulCurName, mulCurAmount.negate());
                }
            } else {
                if (endfor.compareTo(BigDecimal.ZERO) > 0) {
                    balanceCarryOver.setDebitMulCurAmount(mulCurName, mulCurAmount);
                    balanceCarryOver.setCreditMulCurAmount(mulCurName, BigDecimal.ZERO);
                } else {
                    balanceCarryOver.setDebitMulCurAmount(mulCurName, BigDecimal.ZERO);
                    balanceCarryOver.setCreditMulCurAmount(mulCurName, mulCurAmount.negate());
                }
            }
        }
    }

    /**
     * Hides a column only if it is one of the six known multi-currency keys and no enabled config
     * produces it; other columns are untouched.
     */
    private void dealMulCurVisible(List<ReportColumn> columns) {
        List<String> availableMulCurColumnFieldList = getAvailableMulCurColumnField();
        columns.forEach(column -> {
            if (ALL_MUL_CUR_FIELD.contains(column.getFieldKey())
                    && !availableMulCurColumnFieldList.contains(column.getFieldKey())) {
                column.setHide(true);
            }
        });
    }

    /**
     * Debit and credit column keys for each enabled config, built from the config number as
     * stored.
     */
    private List<String> getAvailableMulCurColumnField() {
        List<String> availableMulCurColumnFieldList = new ArrayList<>(8);
        for(LocalCurrencyConfigVO mulCurConfigVO : mulCurConfigVOs) {
            String mulCurKey = mulCurConfigVO.getNumber();
            availableMulCurColumnFieldList.add(BalanceCarryOverUtils.getMulCurCreditAmountColumnField(mulCurKey));
            availableMulCurColumnFieldList.add(BalanceCarryOverUtils.getMulCurDebitAmountColumnField(mulCurKey));
        }
        return availableMulCurColumnFieldList;
    }
}
