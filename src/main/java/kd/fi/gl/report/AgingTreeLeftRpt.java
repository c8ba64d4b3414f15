/*
 * Builds the account tree shown beside the aging schedule report. query first builds a MulOrgQPRpt
 * from the filter and stores it in qParam, which getAccountCollection and filterVaildAcctId then
 * read, so query must run before them. Accounts are narrowed in stages: the selected and
 * reciprocal-scheme accounts that have end or initial data, then those with balance rows for the
 * orgs, book type, account table and currency, then either kept as leaves or widened to their
 * ancestors, and finally cut by level. createAccountTree turns the result into one root node with
 * one child per distinct account number.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 账龄表科目树
 */
public class AgingTreeLeftRpt extends AbstractReportTreeDataPlugin {
    /**
     * Used only by filterVaildAcctId, to list accounts valid for the child orgs, end period and
     * account table.
     */
    private IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);
    /**
     * The %s is filled with the name field that GLUtil picks for the first org, aliased as name so
     * createAccountTree can read it under one key.
     */
    private static final String ACCT_SELECT_FIELD = "id,%s name,number,masterid,accounttype,accounttype.parent parent,accounttype.name typename,accounttype.level level";
    /**
     * Assigned in query and read by getAccountCollection, so calling getAccountCollection on its
     * own first leaves this null.
     */
    private MulOrgQPRpt qParam;

    @Override
    public List<TreeNode> query(ReportQueryParam param, String selectedObj) throws Throwable {
        qParam = new MulOrgQPRpt(param.getFilter(), "gl_rpt_agingschedule");
        DynamicObjectCollection acctCol = getAccountCollection(param);
        return createAccountTree(acctCol);
    }

    /**
     * 根据当前账簿、账套、币别，取出启用科目
     */
    @SdkDeprecated
    public DynamicObjectCollection getAccountCollection(ReportQueryParam param) throws Exception {
        FilterInfo filter = param.getFilter();

        // 有效科目过滤
        Set<Long> acctIdSet = filterVaildAcctId(filter, this.qParam);

        // 账套
        long accountTableId = filter.getLong("accounttable");
        // 币别
        String currencyId = filter.getString("currency");

        // 组织QFilter
        QFilter orgFilter = new QFilter("org", "in", qParam.getChildOrg());
        // 账簿QFilter
        QFilter booktypeFilter = new QFilter("booktype", "=", filter.getLong("booktype"));
        // 账套QFilter
        QFilter accounttableFilter = new QFilter("accounttable", "=", accountTableId);
        // （币别，原币核算项）QFilter
        QFilter currencyFilter = null;
        // The three pseudo-currency values leave currencyFilter null; any other value must parse
        // as a long, or Long.valueOf throws NumberFormatException.
        if (!("allcurrency".equals(currencyId) || "basecurrency".equals(currencyId)
                || "reportcurrency".equals(currencyId))) {
            currencyFilter = new QFilter("currency", "=", Long.valueOf(currencyId));
        }

        // 检查是否存在科目表
        Set<Long> acctMasterIdCheckSet = new HashSet<>(8);
        // Looks the collected ids up by id in bd_accountview and keeps each row's masterid, which
        // is what the balance query matches against account.
        QFilter acctCheckFilter = new QFilter("id", "in", acctIdSet);
        try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection",
                "bd_accountview", "masterid", acctCheckFilter.toArray(), null)) {
            while (accds.hasNext()) {
                acctMasterIdCheckSet.add(accds.next().getLong("masterid"));
            }
        }

        // 筛选有余额的科目
        Set<Long> existBalAcctMasterId = new HashSet<>(acctMasterIdCheckSet.size());
        List<QFilter> balFilter = new ArrayList<>(6);
        balFilter.add(orgFilter);
        balFilter.add(booktypeFilter);
        balFilter.add(accounttableFilter);
        balFilter.add(currencyFilter);
        balFilter.add(new QFilter("account", "in", acctMasterIdCheckSet));
        String selectFieldsStr = "account.id id";
        // BalanceEntityAdapter chooses the balance entity from the fields and filters; the same
        // filter array is then used to query it.
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity(selectFieldsStr,
                balFilter.toArray(new QFilter[0]));
        try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", balanceEntity,
                selectFieldsStr, balFilter.toArray(new QFilter[0]), null)) {
            while (accds.hasNext()) {
                Row row = accds.next();
                existBalAcctMasterId.add(row.getLong("id"));
            }
        }

        // True keeps only the accounts that have balances; false also brings in their ancestors
        // and applies the level cut further down.
        boolean showLeafAccount = filter.getBoolean("showleafaccount");

        Set<Long> acctIds;
        // With entity orgs present and the configuration switch on, ReportHelper expands the
        // balance accounts; otherwise the accounts are resolved here by id or by long number.
        if (CollectionUtils.isNotEmpty(qParam.getAllEntityOrgs()) && ReportConfiguration.ENABLE_NEW_ACCOUNT_FILTER.getBoolean()){
            acctIds = ReportHelper.getAllParentAndChildAccount(qParam, existBalAcctMasterId, false);
        } else {
            // The end period must be set in the filter; its end date selects the account versions
            // in force on that date.
            Date periodEndDate = param.getFilter().getDynamicObject("endperiod").getDate("enddate");

            // 科目id，科目longNumber
            QFilter balAcctFilter = new QFilter("masterid", "in", existBalAcctMasterId);
            balAcctFilter.and(BalanceTransferUtils.getAccountRefFilter(periodEndDate));
            // Left gathers account ids; right gathers long numbers, filled only when ancestors are
            // wanted.
            Pair<Set<Long>, Set<String>> pair = Pair.of(new HashSet<>(existBalAcctMasterId.size()),
                    new HashSet<>(acctMasterIdCheckSet.size()));
            try(DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "bd_accountview",
                    "id, longnumber", balAcctFilter.toArray(), null)){
                while (accds.hasNext()){
                    Row row = accds.next();
                    pair.getLeft().add(row.getLong("id"));
                    if (! showLeafAccount){
                        pair.getRight().add(row.getString("longnumber"));
                    }
                }
            }
            // The parent org comes from the common filter when present and defaults to 0.
            long orgId = Optional.ofNullable(filter.getCommFilter())
                    .map(x -> x.get("parentOrg"))
                    .map(x -> Long.parseLong(x.getValue().toString()))
                    .orElse(0L);
            QFilter filters = BalanceTransferUtils.getAccountRefFilter(periodEndDate);
            if (showLeafAccount){
                filters.and(new QFilter("id", "in", pair.getLeft()));
            } else {
                Set<String> superNumbers = new HashSet<>(16);
                pair.getRight()
                        .forEach(v -> {
                            // Each long number is split on underscores and every part is matched
                            // against number, so for "1122_112201" both 1122 and 112201 are
                            // fetched, bringing each balance account's ancestors into the tree.
                            final String[] split = v.split("_");
                            superNumbers.addAll(Arrays.asList(split));
                        });
                filters.and(new QFilter("number", "in", superNumbers));
            }
            acctIds = AccountUtils.queryAccountIds(orgId, accountTableId, Collections.singletonList(filters));
        }

        // 查询科目表数据
        QFilter acctF = new QFilter("id", "in", acctIds);

        // 非明细科目，根据所选科目级次筛选
        if (!showLeafAccount) {
            // Applies only when ancestors are included; for example accountlevel 2 keeps level 1
            // and 2 accounts and drops deeper ones.
            acctF.and(new QFilter("level", "<=", filter.getInt("accountlevel")));
        }

        // The first org decides which name field is read, so an empty org list makes get(0) throw.
        String accountNameField = GLUtil.getAcctNameBySysParam(qParam.getOrgs().get(0));
        String selectFields = String.format(ACCT_SELECT_FIELD, accountNameField);

        // Sorted by number, so createAccountTree sees duplicates in number order and opens the
        // lowest number.
        return QueryServiceHelper.query(this.getClass().getName() + ".getAccount", "bd_accountview", selectFields,
                acctF.toArray(), "number");
    }

    /**
     * Returns master ids of accounts passing setAccountFilter; when flex filter items exist, an
     * account must also have an enabled check item whose flex field is one of their property
     * names.
     */
    private Set<Long> filterVaildAcctId(FilterInfo filter, MulOrgQPRpt qParam) {
        QFilter validAcctFilter = setAccountFilter(filter, qParam);
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        if (items.size() > 0) {
            Set<String> flexFields = new HashSet<>(items.size());
            for (FilterItemInfo filterItemInfo : items) {
                String propName = filterItemInfo.getPropName();
                flexFields.add(propName);
            }
            validAcctFilter.and("checkitementry.asstactitem.flexfield", "in", flexFields);
            validAcctFilter.and("checkitementry.enaccheck", "=", "1");
        }
        Set<Long> acctIdSet = new HashSet<>(8);
        try (DataSet validAcctDs = accountService.queryAccount(new ArrayList<>(qParam.getChildOrg()),
                qParam.getEndPeriod(), qParam.getAccountTable(), Collections.singletonList(validAcctFilter),
                "masterid")) {
            while (validAcctDs.hasNext()) {
                acctIdSet.add(validAcctDs.next().getLong("masterid"));
            }
        }
        return acctIdSet;
    }

    /**
     * Collects the master ids of the accounts picked in the filter plus every reciprocal scheme's
     * accounts, then keeps only those found in the current end or initial data for the child orgs,
     * book type, account table and end period.
     */
    private QFilter setAccountFilter(FilterInfo filter, MulOrgQPRpt qParam) {
        // 科目
        DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
        Set<Long> idSet = new HashSet<>(8);
        if (accountColl != null && !accountColl.isEmpty()) {
            for (DynamicObject account : accountColl) {
                idSet.add(account.getLong("masterid"));
            }
        }
        // 协同科目
        List<ReciprocalScheme> recpScheme = ReciprocalUtils.loadRcpSchemes(filter);
        recpScheme.forEach(x -> idSet.addAll(x.getAccountList()));
        // 如果表中无对应科目的数据，不进行查询
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
        Set<Long> initAcct = new HashSet<>(8);
        try (DataSet endInitDataSet = reciprocalService.queryCurEndInitDataSet(qParam.getChildOrg(),
                Collections.singleton(qParam.getBookType()), qParam.getAccountTable(),
                qParam.getEndPeriod(), null)) {
            endInitDataSet.forEach(x -> {
                initAcct.add(x.getLong("masterid"));
            });
        }
        // Drops picked accounts that have no data, so they never reach the balance query.
        idSet.retainAll(initAcct);
        return new QFilter("masterid", "in", idSet);
    }

    /**
     * Produces a flat list: root "0" labelled with the localized account caption and opened, and
     * every account a direct child of it.
     */
    private List<TreeNode> createAccountTree(DynamicObjectCollection accounts) {
        List<TreeNode> treeList = new ArrayList<>();
        String rootNode = "0";
        TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目", "AgingTreeLeftRpt_0", "fi-gl-report"),
                true);
        treeList.add(node);
        int i = 0;
        // Only the first account added is opened; after it i becomes 1 and every later node is
        // closed.
        boolean isOpen = true;
        Set<String> numList = new HashSet<>();
        for (DynamicObject acct : accounts) {
            if (i != 0){
                isOpen = false;
            }
            String number = acct.getString("number");
            // Several rows can share a number; only the first one seen is kept, the rest are
            // skipped.
            if (numList.contains(number)){
                continue;
            }
            numList.add(number);
            String acctName = acct.getString("name");
            // The node id is the account id and the text is the number and name joined by a space.
            TreeNode acctNode = new TreeNode(rootNode, acct.getString("id"), number + " " + acctName);
            acctNode.setIsOpened(isOpen);
            treeList.add(acctNode);
            i = 1;
        }
        return treeList;
    }

    private TreeNode createTreeNode(String parentId, String id, String text, boolean isOpen) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setIsOpened(isOpen);
        return node;
    }
}
