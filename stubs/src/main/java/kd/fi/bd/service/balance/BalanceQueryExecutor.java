/*
 * Stand-in for the finance base-data module (kd.fi.bd): the balance query over the balance entity
 * gl_balance.
 *
 * A balance row holds the figures of one balance key (organisation, book type, leaf account master,
 * currency, unit and, where the entity has them, assist group and common assists) for a run of
 * periods: it is written in the period of its movement (period) and stays the key's balance until
 * the period of its next row (endperiod; 99999999999 while there is none). Its begin is the balance
 * before that period, debit and credit the movement of that period, yeardebit and yearcredit the
 * movement of that year up to it, end the balance after it; the amounts come in original currency
 * (for), local currency (local) and quantity (qty), and count is the number of entries booked.
 *
 * getBalance reads the keys of the organisations, book type and account table and answers the
 * selected fields:
 * - begin, debit, credit, yeardebit, yearcredit, end (x for, local, qty) and count are computed
 *   from the rows: without "period" in the select, one row per key for the whole range (begin at
 *   the start period, movement and count of the range, end and year-to-date figures at the end
 *   period); with "period", one row per key and period of the range in which the key, or for a
 *   parent account one of its children, has a balance row, each with the figures of that period;
 * - account and account.* come from the account version valid at the version period (the query
 *   param's, else the end period);
 * - anything else is read from the balance entity as it is (currency, currency.name, measureunit,
 *   assgrp, ...) and keeps the rows apart.
 * Parent accounts get the sums of their children unless only leaf balances are asked for. Rows are
 * grouped by the selected fields. With substractPL the entries of P&L carry-over vouchers (source
 * type "1", status B or C) are taken out of the movement, the year-to-date figures and the
 * balances of their year.
 *
 * The query param's custom filters are applied to the balance entity as they are; a balance entity
 * type set on it (for assist-dimension joins) is queried through ORM, and every selected field that
 * is not an amount or an account field is read through it, so assist fields can be selected and
 * filtered on.
 */
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    private static final String ENTITY = "gl_balance";
    /** Period ids are the type, the year and a four-digit number, so id / 10000 is the type and year. */
    private static final long YEAR_PERIOD = 10000L;

    private static final String[] KINDS = {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};
    private static final String[] UNITS = {"for", "local", "qty"};
    private static final int BEGIN = 0;
    private static final int DEBIT = 1;
    private static final int CREDIT = 2;
    private static final int YEARDEBIT = 3;
    private static final int YEARCREDIT = 4;
    private static final int END = 5;
    private static final int AMOUNTS = KINDS.length * UNITS.length;

    private static final int ITEM_DIM = 0;
    private static final int ITEM_ACCOUNT = 1;
    private static final int ITEM_AMOUNT = 2;
    private static final int ITEM_COUNT = 3;
    private static final int ITEM_PERIOD = 4;

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId,
            long startPeriodId, long endPeriodId, QueryParam param) {
        QueryParam qp = param == null ? new QueryParam() : param;
        List<Item> items = parse(selectFields);
        boolean byPeriod = items.stream().anyMatch(i -> i.kind == ITEM_PERIOD);
        long versionPeriod = qp.getAccountVersionPeriodId() > 0 ? qp.getAccountVersionPeriodId() : endPeriodId;
        Accounts accounts = new Accounts(accountTableId, versionPeriod, items, qp.getAccountFilter());
        List<String> chainKeys = chainKeys();

        // the balance rows of the range: every row that is still the balance at the start period
        // or was written before the end period
        List<String> sel = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).kind == ITEM_DIM) {
                sel.add(items.get(i).expr + " bq_d" + i);
            }
        }
        for (int k = 0; k < chainKeys.size(); k++) {
            sel.add(chainKeys.get(k) + " bq_k" + k);
        }
        sel.add("period bq_period");
        sel.add("endperiod bq_endperiod");
        for (int a = 0; a < AMOUNTS; a++) {
            sel.add(amountName(a) + " bq_a" + a);
        }
        sel.add("count bq_count");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        if (accountTableId != 0L) {
            filters.add(new QFilter("accounttable", "=", accountTableId));
        }
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", startPeriodId));
        if (qp.getCurrencyIds() != null) {
            filters.add(new QFilter("currency", "in", Arrays.asList(qp.getCurrencyIds())));
        }
        if (qp.getCustomFilter() != null) {
            filters.addAll(qp.getCustomFilter());
        }
        String algoKey = getClass().getName();
        ORM orm = ORM.create();
        if (qp.getBalEntityType() != null) {
            orm.setDataEntityType(ENTITY, qp.getBalEntityType());
        }
        DataSet raw = orm.queryDataSet(algoKey, ENTITY, String.join(",", sel), filters.toArray(new QFilter[0]));

        RowMeta rawMeta = raw.getRowMeta();
        Map<List<Object>, Chain> chains = new LinkedHashMap<>();
        for (Row row : raw) {
            List<Object> key = new ArrayList<>();
            for (int k = 0; k < chainKeys.size(); k++) {
                key.add(row.get("bq_k" + k));
            }
            long master = toLong(row.get("bq_k" + chainKeys.indexOf("account")));
            if (!accounts.isLeafOfAllowed(master)) {
                continue;
            }
            Chain chain = chains.computeIfAbsent(key, k -> new Chain(master));
            Object[] dims = new Object[items.size()];
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).kind == ITEM_DIM) {
                    dims[i] = row.get("bq_d" + i);
                }
            }
            chain.dims = Arrays.asList(dims);
            Rec rec = new Rec();
            rec.period = toLong(row.get("bq_period"));
            rec.endPeriod = toLong(row.get("bq_endperiod"));
            for (int a = 0; a < AMOUNTS; a++) {
                rec.amt[a] = nz(row.getBigDecimal("bq_a" + a));
            }
            Object count = row.get("bq_count");
            rec.count = count == null ? 0L : toLong(count);
            chain.recs.add(rec);
        }
        raw.close();
        if (qp.isSubstractPL() && !chains.isEmpty()) {
            loadCarryOver(chains, chainKeys, orgIds, bookTypeId, startPeriodId, endPeriodId);
        }

        // sums per output key (account, selected fields) and, by period, per period
        Map<List<Object>, Amt> out = new LinkedHashMap<>();
        if (byPeriod) {
            Map<List<Object>, TreeSet<Long>> periods = new LinkedHashMap<>();
            for (Chain chain : chains.values()) {
                for (Long target : accounts.targets(chain.master, qp.isOnlyLeafAcctBal())) {
                    TreeSet<Long> ps = periods.computeIfAbsent(outKey(target, chain.dims, null), k -> new TreeSet<>());
                    for (Rec rec : chain.recs) {
                        if (rec.period >= startPeriodId && rec.period <= endPeriodId) {
                            ps.add(rec.period);
                        }
                    }
                }
            }
            for (Chain chain : chains.values()) {
                for (Long target : accounts.targets(chain.master, qp.isOnlyLeafAcctBal())) {
                    for (Long p : periods.get(outKey(target, chain.dims, null))) {
                        out.computeIfAbsent(outKey(target, chain.dims, p), k -> new Amt()).add(chain.range(p, p));
                    }
                }
            }
        } else {
            for (Chain chain : chains.values()) {
                Amt amt = chain.range(startPeriodId, endPeriodId);
                for (Long target : accounts.targets(chain.master, qp.isOnlyLeafAcctBal())) {
                    out.computeIfAbsent(outKey(target, chain.dims, null), k -> new Amt()).add(amt);
                }
            }
        }

        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            names[i] = item.alias;
            switch (item.kind) {
                case ITEM_DIM:
                    types[i] = rawMeta.getField("bq_d" + i).getDataType();
                    break;
                case ITEM_ACCOUNT:
                    types[i] = accounts.type(item);
                    break;
                case ITEM_AMOUNT:
                    types[i] = DataType.BigDecimalType;
                    break;
                case ITEM_COUNT:
                    types[i] = DataType.IntegerType;
                    break;
                default:
                    types[i] = DataType.LongType;
                    break;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, Amt> entry : out.entrySet()) {
            Amt amt = entry.getValue();
            if (!keep(amt, qp)) {
                continue;
            }
            List<Object> key = entry.getKey();
            long account = (Long) key.get(0);
            Object[] values = new Object[items.size()];
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                switch (item.kind) {
                    case ITEM_DIM:
                        values[i] = key.get(1 + i);
                        break;
                    case ITEM_ACCOUNT:
                        values[i] = accounts.value(account, item);
                        break;
                    case ITEM_AMOUNT:
                        values[i] = amt.v[item.amount];
                        break;
                    case ITEM_COUNT:
                        values[i] = (int) amt.count;
                        break;
                    default:
                        values[i] = key.get(key.size() - 1);
                        break;
                }
            }
            rows.add(values);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(names, types));
    }

    /** Rows left out by the query param's zero-amount options. */
    private static boolean keep(Amt amt, QueryParam qp) {
        boolean noMove = isZero(amt, DEBIT) && isZero(amt, CREDIT) && amt.count == 0L;
        if (qp.isZeroAmtNoDisplay() && noMove) {
            return false;
        }
        if (qp.isZeroBalNoDisplay() && isZero(amt, END)) {
            return false;
        }
        if (qp.isAddAmountFilter() && noMove && isZero(amt, BEGIN) && isZero(amt, END)
                && isZero(amt, YEARDEBIT) && isZero(amt, YEARCREDIT)) {
            return false;
        }
        return true;
    }

    private static boolean isZero(Amt amt, int kind) {
        for (int u = 0; u < UNITS.length; u++) {
            if (amt.v[kind * UNITS.length + u].signum() != 0) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> outKey(long account, List<Object> dims, Long period) {
        List<Object> key = new ArrayList<>(dims.size() + 2);
        key.add(account);
        key.addAll(dims);
        if (period != null) {
            key.add(period);
        }
        return key;
    }

    /**
     * The columns that tell one balance key from another: organisation, account, currency and unit,
     * and the assist group and common assists where the balance entity has them.
     */
    private static List<String> chainKeys() {
        List<String> keys = new ArrayList<>(Arrays.asList("org", "account", "currency", "measureunit"));
        for (String field : EntityMetadataCache.getDataEntityType(ENTITY).getAllFields().keySet()) {
            if ("assgrp".equals(field) || field.matches("comassist\\d+")) {
                keys.add(field);
            }
        }
        return keys;
    }

    /**
     * Reads the entries of P&L carry-over vouchers of the year of the start period up to the end
     * period onto the balance keys they were booked on.
     */
    private static void loadCarryOver(Map<List<Object>, Chain> chains, List<String> chainKeys, Long[] orgIds,
            long bookTypeId, long startPeriodId, long endPeriodId) {
        Set<String> voucherFields = EntityMetadataCache.getDataEntityType("gl_voucher").getAllFields().keySet();
        List<String> sel = new ArrayList<>();
        for (int k = 0; k < chainKeys.size(); k++) {
            String key = chainKeys.get(k);
            if ("org".equals(key)) {
                sel.add("org bq_k" + k);
            } else if ("account".equals(key)) {
                sel.add("entries.account.masterid bq_k" + k);
            } else if (voucherFields.contains(key)) {
                sel.add("entries." + key + " bq_k" + k);
            } else {
                sel.add("0L bq_k" + k);
            }
        }
        sel.add("period bq_period");
        sel.add("entries.debitori bq_debitfor");
        sel.add("entries.creditori bq_creditfor");
        sel.add("entries.debitlocal bq_debitlocal");
        sel.add("entries.creditlocal bq_creditlocal");
        sel.add("entries.quantity bq_qty");
        sel.add("entries.entrydc bq_dc");
        QFilter[] filters = {
                new QFilter("org", "in", Arrays.asList(orgIds)),
                new QFilter("booktype", "=", bookTypeId),
                new QFilter("sourcetype", "=", "1"),
                new QFilter("billstatus", "in", Arrays.asList("B", "C")),
                new QFilter("period", ">=", Math.min(startPeriodId, endPeriodId) / YEAR_PERIOD * YEAR_PERIOD),
                new QFilter("period", "<=", endPeriodId)};
        try (DataSet vouchers = QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), "gl_voucher",
                String.join(",", sel), filters, null)) {
            for (Row row : vouchers) {
                List<Object> key = new ArrayList<>();
                for (int k = 0; k < chainKeys.size(); k++) {
                    key.add(row.get("bq_k" + k));
                }
                Chain chain = findChain(chains, key);
                if (chain == null) {
                    continue;
                }
                Rec entry = new Rec();
                entry.period = toLong(row.get("bq_period"));
                BigDecimal qty = nz(row.getBigDecimal("bq_qty"));
                boolean debit = "1".equals(row.getString("bq_dc"));
                entry.amt[DEBIT * 3] = nz(row.getBigDecimal("bq_debitfor"));
                entry.amt[CREDIT * 3] = nz(row.getBigDecimal("bq_creditfor"));
                entry.amt[DEBIT * 3 + 1] = nz(row.getBigDecimal("bq_debitlocal"));
                entry.amt[CREDIT * 3 + 1] = nz(row.getBigDecimal("bq_creditlocal"));
                entry.amt[DEBIT * 3 + 2] = debit ? qty : BigDecimal.ZERO;
                entry.amt[CREDIT * 3 + 2] = debit ? BigDecimal.ZERO : qty;
                chain.carryOver.add(entry);
            }
        }
    }

    /** The chain of the key; ids are compared as numbers, so 0 and null units match. */
    private static Chain findChain(Map<List<Object>, Chain> chains, List<Object> key) {
        Chain chain = chains.get(key);
        if (chain != null) {
            return chain;
        }
        for (Map.Entry<List<Object>, Chain> entry : chains.entrySet()) {
            List<Object> k = entry.getKey();
            boolean same = true;
            for (int i = 0; i < k.size() && same; i++) {
                same = keyPart(k.get(i)).equals(keyPart(key.get(i)));
            }
            if (same) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static String amountName(int a) {
        return KINDS[a / UNITS.length] + UNITS[a % UNITS.length];
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    /** A key part as compared: ids as numbers (null and empty as 0), other values as they are. */
    private static Object keyPart(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        try {
            return toLong(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }


    private static List<Item> parse(String selectFields) {
        List<Item> items = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] tokens = text.split("\\s+");
            Item item = new Item();
            if (tokens.length == 3 && "as".equalsIgnoreCase(tokens[1])) {
                item.expr = tokens[0];
                item.alias = tokens[2];
            } else if (tokens.length == 2) {
                item.expr = tokens[0];
                item.alias = tokens[1];
            } else {
                item.expr = text;
                item.alias = tokens[tokens.length - 1];
            }
            String expr = item.expr.toLowerCase();
            int amount = -1;
            for (int a = 0; a < AMOUNTS; a++) {
                if (amountName(a).equals(expr)) {
                    amount = a;
                }
            }
            if (amount >= 0) {
                item.kind = ITEM_AMOUNT;
                item.amount = amount;
            } else if ("count".equals(expr)) {
                item.kind = ITEM_COUNT;
            } else if ("period".equals(expr)) {
                item.kind = ITEM_PERIOD;
            } else if ("account".equals(expr) || expr.startsWith("account.")) {
                item.kind = ITEM_ACCOUNT;
            } else {
                item.kind = ITEM_DIM;
            }
            items.add(item);
        }
        return items;
    }

    /** One selected field. */
    private static final class Item {
        String expr;
        String alias;
        int kind;
        int amount;
    }

    /** One balance row: its period run and amounts. */
    private static final class Rec {
        long period;
        long endPeriod;
        final BigDecimal[] amt = new BigDecimal[AMOUNTS];
        long count;

        Rec() {
            Arrays.fill(amt, BigDecimal.ZERO);
        }

        BigDecimal get(int kind, int unit) {
            return amt[kind * UNITS.length + unit];
        }
    }

    /** Summed figures. */
    private static final class Amt {
        final BigDecimal[] v = new BigDecimal[AMOUNTS];
        long count;

        Amt() {
            Arrays.fill(v, BigDecimal.ZERO);
        }

        void add(Amt other) {
            for (int a = 0; a < AMOUNTS; a++) {
                v[a] = v[a].add(other.v[a]);
            }
            count += other.count;
        }
    }

    /** The balance rows of one balance key, with the P&L carry-over entries booked on it. */
    private static final class Chain {
        final long master;
        List<Object> dims;
        final List<Rec> recs = new ArrayList<>();
        final List<Rec> carryOver = new ArrayList<>();

        Chain(long master) {
            this.master = master;
        }

        /** The row that is the balance in the period, or null. */
        Rec validAt(long period) {
            for (Rec rec : recs) {
                if (rec.period <= period && period < rec.endPeriod) {
                    return rec;
                }
            }
            return null;
        }

        /**
         * Begin at the start period, movement and count of the periods from start to end, end and
         * year-to-date figures at the end period; carry-over entries taken out.
         */
        Amt range(long start, long end) {
            Amt amt = new Amt();
            Rec atStart = validAt(start);
            if (atStart != null) {
                for (int u = 0; u < UNITS.length; u++) {
                    BigDecimal begin = atStart.period == start ? atStart.get(BEGIN, u) : atStart.get(END, u);
                    amt.v[BEGIN * 3 + u] = begin.subtract(carryOverNet(start / YEAR_PERIOD * YEAR_PERIOD, start - 1, u));
                }
            }
            for (Rec rec : recs) {
                if (rec.period >= start && rec.period <= end) {
                    for (int u = 0; u < UNITS.length; u++) {
                        amt.v[DEBIT * 3 + u] = amt.v[DEBIT * 3 + u].add(rec.get(DEBIT, u));
                        amt.v[CREDIT * 3 + u] = amt.v[CREDIT * 3 + u].add(rec.get(CREDIT, u));
                    }
                    amt.count += rec.count;
                }
            }
            for (Rec entry : carryOver) {
                if (entry.period >= start && entry.period <= end) {
                    for (int u = 0; u < UNITS.length; u++) {
                        amt.v[DEBIT * 3 + u] = amt.v[DEBIT * 3 + u].subtract(entry.get(DEBIT, u));
                        amt.v[CREDIT * 3 + u] = amt.v[CREDIT * 3 + u].subtract(entry.get(CREDIT, u));
                    }
                }
            }
            Rec atEnd = validAt(end);
            if (atEnd != null) {
                long yearStart = end / YEAR_PERIOD * YEAR_PERIOD;
                boolean sameYear = atEnd.period / YEAR_PERIOD == end / YEAR_PERIOD;
                for (int u = 0; u < UNITS.length; u++) {
                    amt.v[END * 3 + u] = atEnd.get(END, u).subtract(carryOverNet(yearStart, end, u));
                    if (sameYear) {
                        BigDecimal yearDebit = atEnd.get(YEARDEBIT, u);
                        BigDecimal yearCredit = atEnd.get(YEARCREDIT, u);
                        for (Rec entry : carryOver) {
                            if (entry.period >= yearStart && entry.period <= end) {
                                yearDebit = yearDebit.subtract(entry.get(DEBIT, u));
                                yearCredit = yearCredit.subtract(entry.get(CREDIT, u));
                            }
                        }
                        amt.v[YEARDEBIT * 3 + u] = yearDebit;
                        amt.v[YEARCREDIT * 3 + u] = yearCredit;
                    }
                }
            }
            return amt;
        }

        /** Debit less credit of the carry-over entries booked from one period to another. */
        private BigDecimal carryOverNet(long from, long to, int unit) {
            BigDecimal net = BigDecimal.ZERO;
            for (Rec entry : carryOver) {
                if (entry.period >= from && entry.period <= to) {
                    net = net.add(entry.get(DEBIT, unit)).subtract(entry.get(CREDIT, unit));
                }
            }
            return net;
        }
    }

    /**
     * The accounts of the table: the version of each master valid at the version period, its
     * parents, and the masters that the query param's account filter lets through.
     */
    private static final class Accounts {
        private final Map<Long, Map<String, Object>> versionByMaster = new HashMap<>();
        private final Map<Long, Long> masterById = new HashMap<>();
        private final Map<String, DataType> types = new HashMap<>();
        private final Set<Long> allowed;
        private final Map<Long, List<Long>> ancestors = new HashMap<>();

        Accounts(long accountTableId, long versionPeriodId, List<Item> items, QFilter accountFilter) {
            Date date = null;
            if (versionPeriodId != 0L) {
                DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(versionPeriodId, "bd_period");
                date = period == null ? null : period.getDate("enddate");
            }
            List<String> sel = new ArrayList<>(Arrays.asList("id bq_id", "masterid bq_masterid", "parent bq_parent",
                    "startdate bq_startdate", "enddate bq_enddate"));
            List<String> props = new ArrayList<>();
            for (Item item : items) {
                if (item.kind == ITEM_ACCOUNT && item.expr.contains(".")) {
                    String prop = item.expr.substring(item.expr.indexOf('.') + 1);
                    if (!props.contains(prop)) {
                        props.add(prop);
                        sel.add(prop + " bq_p" + (props.size() - 1));
                    }
                }
            }
            QFilter[] tableFilter = accountTableId == 0L ? new QFilter[0]
                    : new QFilter[]{new QFilter("accounttable", "=", accountTableId)};
            Map<Long, List<Map<String, Object>>> versions = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), "bd_accountview",
                    String.join(",", sel), tableFilter, null)) {
                RowMeta meta = ds.getRowMeta();
                for (int p = 0; p < props.size(); p++) {
                    types.put(props.get(p), meta.getField("bq_p" + p).getDataType());
                }
                for (Row row : ds) {
                    Map<String, Object> version = new HashMap<>();
                    long id = row.getLong("bq_id");
                    Object mid = row.get("bq_masterid");
                    long master = keyPart(mid).equals(0L) ? id : toLong(mid);
                    version.put("id", id);
                    version.put("masterid", master);
                    version.put("parent", row.get("bq_parent"));
                    version.put("startdate", row.get("bq_startdate"));
                    version.put("enddate", row.get("bq_enddate"));
                    for (int p = 0; p < props.size(); p++) {
                        version.put(props.get(p), row.get("bq_p" + p));
                    }
                    masterById.put(id, master);
                    versions.computeIfAbsent(master, k -> new ArrayList<>()).add(version);
                }
            }
            for (Map.Entry<Long, List<Map<String, Object>>> entry : versions.entrySet()) {
                versionByMaster.put(entry.getKey(), pick(entry.getKey(), entry.getValue(), date));
            }
            if (accountFilter == null) {
                allowed = null;
            } else {
                allowed = new HashSet<>();
                List<QFilter> filters = new ArrayList<>(Arrays.asList(tableFilter));
                filters.add(accountFilter);
                for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id, masterid",
                        filters.toArray(new QFilter[0]))) {
                    long id = account.getLong("id");
                    allowed.add(masterById.getOrDefault(id, id));
                }
            }
        }

        /** The version valid on the date; else the last one started by then; else the master itself. */
        private static Map<String, Object> pick(long master, List<Map<String, Object>> versions, Date date) {
            Map<String, Object> best = null;
            for (Map<String, Object> version : versions) {
                Date start = (Date) version.get("startdate");
                Date end = (Date) version.get("enddate");
                if (date == null || ((start == null || !start.after(date)) && (end == null || !end.before(date)))) {
                    return version;
                }
                if (start != null && !start.after(date)
                        && (best == null || start.after((Date) best.get("startdate")))) {
                    best = version;
                }
            }
            if (best != null) {
                return best;
            }
            for (Map<String, Object> version : versions) {
                if (Long.valueOf(master).equals(version.get("id"))) {
                    return version;
                }
            }
            return versions.get(0);
        }

        private List<Long> ancestorsOf(long master) {
            return ancestors.computeIfAbsent(master, m -> {
                List<Long> list = new ArrayList<>();
                Set<Long> seen = new HashSet<>(Collections.singleton(m));
                Map<String, Object> version = versionByMaster.get(m);
                while (version != null && version.get("parent") != null && !keyPart(version.get("parent")).equals(0L)) {
                    long parentId = toLong(version.get("parent"));
                    long parentMaster = masterById.getOrDefault(parentId, parentId);
                    if (!seen.add(parentMaster)) {
                        break;
                    }
                    list.add(parentMaster);
                    version = versionByMaster.get(parentMaster);
                }
                return list;
            });
        }

        /** Whether the account or one of its parents passes the account filter. */
        boolean isLeafOfAllowed(long master) {
            if (allowed == null || allowed.contains(master)) {
                return true;
            }
            for (Long parent : ancestorsOf(master)) {
                if (allowed.contains(parent)) {
                    return true;
                }
            }
            return false;
        }

        /** The accounts a balance of the master is reported on: itself and, unless leaf only, its parents. */
        List<Long> targets(long master, boolean onlyLeaf) {
            List<Long> targets = new ArrayList<>();
            targets.add(master);
            if (!onlyLeaf) {
                targets.addAll(ancestorsOf(master));
            }
            if (allowed != null) {
                targets.removeIf(t -> !allowed.contains(t));
            }
            return targets;
        }

        DataType type(Item item) {
            if (!item.expr.contains(".")) {
                return DataType.LongType;
            }
            return types.get(item.expr.substring(item.expr.indexOf('.') + 1));
        }

        /** The account field of the master's version: its id for account, else the property. */
        Object value(long master, Item item) {
            Map<String, Object> version = versionByMaster.get(master);
            if (!item.expr.contains(".")) {
                return version == null ? master : version.get("id");
            }
            return version == null ? null : version.get(item.expr.substring(item.expr.indexOf('.') + 1));
        }
    }
}
