package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtils;

/**
 * The simulated write-off of the current-account records (gl_acccurrent) of reciprocal schemes.
 * A scheme's records of its organisations and book type, booked by its booked-date cutoff and up
 * to its query end period, in its currencies, are matched per
 * organisation, account, currency (all currencies together, in local amounts, when they are
 * merged) and value of the scheme's reciprocal assist dimensions: the oldest open debit item
 * against the oldest open credit item, oldest by the date ages count from (the due date when the
 * scheme ages by due date, else the business date), each match taking the smaller open amount off
 * both, the item's amount in the other currency going down in proportion. The items left open keep
 * their remaining amounts and their own dates, those of the scheme's common-assist values only; their amounts are signed by the account's balance
 * direction, so a receivable's open debits and a payable's open credits are positive. A scheme
 * that shows items by amount matches nothing: every item stays open with its whole amount.
 */
public class WriteOff {

    private static final WriteOff INSTANCE = new WriteOff();

    private static final String ENTITY = "gl_acccurrent";
    private static final String[] DETAIL_FIELDS = {"id", "bizdate", "voucherid", "description", "assgrp",
            "currencyfor", "currencylocal", "expiredate", "amountbalfor", "amountbal", "biznum", "accountid",
            "orgname", "bookeddate"};
    private static final DataType[] DETAIL_TYPES = {DataType.LongType, DataType.DateType, DataType.LongType,
            DataType.StringType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.DateType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.LongType,
            DataType.LongType, DataType.DateType};
    private static final String[] SUMMARY_KEYS = {"orgname", "accountid", "currencyid", "currencylocal"};
    private static final String LOCAL = "local";

    public static WriteOff getWriteOffInstance() {
        return INSTANCE;
    }

    /**
     * The open items: id, bizdate, voucherid, description, assgrp, currencyfor, currencylocal,
     * expiredate, amountbalfor, amountbal, biznum, accountid (master id), orgname (the
     * organisation's id), bookeddate, then the value of each assist dimension the schemes show
     * (by flex field, 0 for none) and of each common assist of the books (comassist1id, ...).
     */
    public DataSet schemeSimulateWriteOffDetail(List<ReciprocalScheme> schemes) {
        List<String> flexFields = shownFlexFields(schemes);
        List<String> comAssists = comAssistKeys(schemes);
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < DETAIL_FIELDS.length; i++) {
            fields.add(new Field(DETAIL_FIELDS[i], DETAIL_TYPES[i]));
        }
        dimensionFields(fields, flexFields, comAssists);
        DataSetBuilder builder = builder(fields);
        for (ReciprocalScheme scheme : schemes) {
            for (OpenItem item : openItems(scheme, flexFields, comAssists)) {
                Row row = item.record;
                List<Object> values = new ArrayList<>(Arrays.asList(row.getLong("id"), row.getDate("bizdate"),
                        row.getLong("voucher"), row.getString("description"), row.getLong("assgrp"), item.currency,
                        item.localCurrency, row.getDate("expiredate"), item.signedFor(), item.signedLocal(),
                        row.getString("biznum"), row.getLong("account"), row.getLong("org"),
                        row.getDate("bookeddate")));
                values.addAll(item.dimensions);
                builder.append(values.toArray());
            }
        }
        return builder.build();
    }

    /**
     * The open items aged and summed per organisation (orgname), account (accountid), currency
     * (currencyid), local currency (currencylocal), value of each assist dimension shown and of
     * each common assist: the open amounts in all (baltotal, localbaltotal), not yet due
     * (unduetotal, unduetotallocal: aged 0 days or less), overdue (overduetotal, overduetotallocal:
     * 1 day or more) and in each range of the schemes' range maps (under its key, and its key with
     * "local"). An item's age is the number of days from its date (its due date when the schemes
     * age by due date, else its business date) to the schemes' aging date.
     */
    public DataSet schemeSimulateWriteOffSummary(List<ReciprocalScheme> schemes) {
        List<String> flexFields = shownFlexFields(schemes);
        List<String> comAssists = comAssistKeys(schemes);
        Map<String, Tuple<Integer, Integer>> overDue = schemes.isEmpty() ? new HashMap<>()
                : schemes.get(0).getOverDueRangeMap();
        Map<String, Tuple<Integer, Integer>> unDue = schemes.isEmpty() ? new HashMap<>()
                : schemes.get(0).getUnDueRangeMap();
        List<Field> fields = new ArrayList<>();
        for (String key : SUMMARY_KEYS) {
            fields.add(new Field(key, DataType.LongType));
        }
        dimensionFields(fields, flexFields, comAssists);
        int keyCount = fields.size();
        List<String> amounts = new ArrayList<>(Arrays.asList("baltotal", "unduetotal", "overduetotal"));
        amounts.addAll(unDue.keySet());
        amounts.addAll(overDue.keySet());
        for (String amount : amounts) {
            fields.add(new Field(amount, DataType.BigDecimalType));
            fields.add(new Field("baltotal".equals(amount) ? LOCAL + amount : amount + LOCAL, DataType.BigDecimalType));
        }
        DataSetBuilder builder = builder(fields);
        for (ReciprocalScheme scheme : schemes) {
            for (OpenItem item : openItems(scheme, flexFields, comAssists)) {
                long age = DateUtils.daysBetween(item.agingDate(scheme), scheme.getExpiredate());
                List<Object> values = new ArrayList<>(Arrays.asList(item.record.getLong("org"),
                        item.record.getLong("account"), item.currency, item.localCurrency));
                values.addAll(item.dimensions);
                addAmounts(values, item, true);
                addAmounts(values, item, age <= 0);
                addAmounts(values, item, age > 0);
                unDue.values().forEach(range -> addAmounts(values, item,
                        age <= range.item1 && (range.item2 == 0 || age >= range.item2)));
                overDue.values().forEach(range -> addAmounts(values, item,
                        age >= range.item1 && (range.item2 == 0 || age <= range.item2)));
                builder.append(values.toArray());
            }
        }
        String[] keys = fields.subList(0, keyCount).stream().map(Field::getName).toArray(String[]::new);
        String[] sums = fields.subList(keyCount, fields.size()).stream().map(Field::getName).toArray(String[]::new);
        return QueryParamRpt.gainSumSet(builder.build(), keys, sums);
    }

    private static void addAmounts(List<Object> values, OpenItem item, boolean in) {
        values.add(in ? item.signedFor() : BigDecimal.ZERO);
        values.add(in ? item.signedLocal() : BigDecimal.ZERO);
    }

    /** The assist dimensions the schemes show, by flex field, sorted. */
    private static List<String> shownFlexFields(List<ReciprocalScheme> schemes) {
        Set<String> flexFields = new TreeSet<>();
        schemes.forEach(scheme -> flexFields.addAll(scheme.getAssistVOMap().keySet()));
        return new ArrayList<>(flexFields);
    }

    /** The keys of the common assists of the schemes' books. */
    private static List<String> comAssistKeys(List<ReciprocalScheme> schemes) {
        Set<String> keys = new LinkedHashSet<>();
        schemes.forEach(scheme -> CommonAssistUtil.getFields(scheme.getChildOrgs(), scheme.getBookType())
                .forEach(field -> keys.add(field.getKey())));
        return new ArrayList<>(keys);
    }

    private static void dimensionFields(List<Field> fields, List<String> flexFields, List<String> comAssists) {
        flexFields.forEach(flexField -> fields.add(new Field(flexField, DataType.LongType)));
        comAssists.forEach(key -> fields.add(new Field(CommonAssistUtil.comassistFieldAppendId(key), DataType.LongType)));
    }

    private static DataSetBuilder builder(List<Field> fields) {
        return Algo.create(WriteOff.class.getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
    }

    /** The scheme's items left open after its write-off, group by group, oldest first. */
    private static List<OpenItem> openItems(ReciprocalScheme scheme, List<String> flexFields, List<String> comAssists) {
        Set<String> dimensions = new LinkedHashSet<>(scheme.getRcpFlexFields());
        dimensions.addAll(flexFields);
        StringBuilder select = new StringBuilder("id, org, account, currency, voucher, bookeddate, bizdate, "
                + "expiredate, biznum, description, entrydc, amountfor, amountlocal, assgrp");
        dimensions.forEach(flexField -> select.append(", assgrp.").append(flexField).append(' ').append(flexField));
        Set<String> comAssistColumns = new LinkedHashSet<>(comAssists);
        comAssistColumns.addAll(scheme.getComAssistFilterMap().keySet());
        comAssistColumns.forEach(key -> select.append(", ").append(key));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", scheme.getChildOrgs()));
        filters.add(new QFilter("booktype", "=", scheme.getBookType()));
        filters.add(new QFilter("account", "in", scheme.getAccountList()));
        filters.add(new QFilter("period", "<=", scheme.getQueryEndPeriodId()));
        filters.add(new QFilter("bookeddate", "<=", scheme.getBookedDate()));
        if (!scheme.getCurrencies().contains(0L)) {
            filters.add(new QFilter("currency", "in", scheme.getCurrencies()));
        }
        Map<Long, Integer> directions = accountDirections(scheme);
        Map<Long, Long> localCurrencies = localCurrencies(scheme);
        boolean local = scheme.isSynCurrency();
        Map<List<Object>, List<OpenItem>> groups = new LinkedHashMap<>();
        try (DataSet records = QueryServiceHelper.queryDataSet(WriteOff.class.getName(), ENTITY, select.toString(),
                filters.toArray(new QFilter[0]), "id")) {
            for (Row record : records) {
                OpenItem item = new OpenItem(record, directions.getOrDefault(record.getLong("account"), 1),
                        localCurrencies.get(record.getLong("org")), local);
                List<Object> key = new ArrayList<>(Arrays.asList(item.record.getLong("org"),
                        item.record.getLong("account"), item.currency));
                scheme.getRcpFlexFields().forEach(flexField -> key.add(dimension(record, flexField)));
                flexFields.forEach(flexField -> item.dimensions.add(dimension(record, flexField)));
                comAssists.forEach(comAssist -> item.dimensions.add(record.getLong(comAssist)));
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
            }
        }
        List<OpenItem> open = new ArrayList<>();
        for (List<OpenItem> group : groups.values()) {
            group.sort(Comparator.comparing((OpenItem item) -> item.agingDate(scheme))
                    .thenComparing(item -> item.record.getLong("id")));
            if (!scheme.isShowByamount()) {
                writeOff(group, local);
            }
            group.stream().filter(item -> item.openFor.signum() != 0 || item.openLocal.signum() != 0)
                    .filter(item -> scheme.getComAssistFilterMap().entrySet().stream()
                            .allMatch(values -> values.getValue().contains(item.record.getLong(values.getKey()))))
                    .forEach(open::add);
        }
        return open;
    }

    /** Matches the items' debits against their credits, oldest first, on the local or original amounts. */
    private static void writeOff(List<OpenItem> items, boolean local) {
        Deque<OpenItem> debits = new ArrayDeque<>();
        Deque<OpenItem> credits = new ArrayDeque<>();
        for (OpenItem item : items) {
            if (item.open(local).signum() != 0) {
                (item.side > 0 ? debits : credits).add(item);
            }
        }
        while (!debits.isEmpty() && !credits.isEmpty()) {
            OpenItem debit = debits.peek();
            OpenItem credit = credits.peek();
            BigDecimal matched = debit.open(local).min(credit.open(local));
            debit.take(matched, local);
            credit.take(matched, local);
            if (debit.open(local).signum() == 0) {
                debits.poll();
            }
            if (credit.open(local).signum() == 0) {
                credits.poll();
            }
        }
    }

    private static Long dimension(Row record, String flexField) {
        Long value = record.getLong(flexField);
        return value == null ? 0L : value;
    }

    /** The balance direction of the scheme's accounts by master id: 1 debit, -1 credit. */
    private static Map<Long, Integer> accountDirections(ReciprocalScheme scheme) {
        Map<Long, Integer> directions = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "masterid, dc", new QFilter[]{
                new QFilter("accounttable", "=", scheme.getAccountTableId()),
                new QFilter("masterid", "in", scheme.getAccountList())})) {
            directions.put(account.getLong("masterid"), "-1".equals(account.getString("dc")) ? -1 : 1);
        }
        return directions;
    }

    /** The local currency of each of the scheme's organisations, from its book of the book type. */
    private static Map<Long, Long> localCurrencies(ReciprocalScheme scheme) {
        Map<Long, Long> currencies = new HashMap<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org, basecurrency", new QFilter[]{
                new QFilter("org", "in", scheme.getChildOrgs()), new QFilter("bookstype", "=", scheme.getBookType())})) {
            currencies.put(book.getLong("org"), book.getLong("basecurrency"));
        }
        return currencies;
    }

    /**
     * A record with its open amounts. Its side is where its amount stands: a negative debit (a red
     * reversal) stands on the credit side. With merged currencies its currency is the local one.
     */
    private static final class OpenItem {

        final Row record;
        final int side;
        final int direction;
        final Long currency;
        final Long localCurrency;
        final List<Object> dimensions = new ArrayList<>();
        BigDecimal openFor;
        BigDecimal openLocal;

        OpenItem(Row record, int direction, Long localCurrency, boolean merged) {
            this.record = record;
            this.direction = direction;
            this.localCurrency = localCurrency;
            BigDecimal amountLocal = record.getBigDecimal("amountlocal");
            BigDecimal amountFor = merged ? amountLocal : record.getBigDecimal("amountfor");
            int sign = (merged ? amountLocal : amountFor).signum() < 0 ? -1 : 1;
            this.side = ("-1".equals(record.getString("entrydc")) ? -1 : 1) * sign;
            this.currency = merged ? localCurrency : record.getLong("currency");
            this.openFor = amountFor.abs();
            this.openLocal = amountLocal.abs();
        }

        BigDecimal open(boolean local) {
            return local ? openLocal : openFor;
        }

        /** Takes the amount off the open amount; the other currency's amount goes down in proportion. */
        void take(BigDecimal amount, boolean local) {
            BigDecimal open = open(local);
            BigDecimal other = local ? openFor : openLocal;
            BigDecimal left = open.subtract(amount);
            BigDecimal otherLeft = other.multiply(left).divide(open, other.scale(), RoundingMode.HALF_UP);
            openFor = local ? otherLeft : left;
            openLocal = local ? left : otherLeft;
        }

        BigDecimal signedFor() {
            return openFor.multiply(BigDecimal.valueOf((long) side * direction));
        }

        BigDecimal signedLocal() {
            return openLocal.multiply(BigDecimal.valueOf((long) side * direction));
        }

        /** The date the item's age counts from. */
        Date agingDate(ReciprocalScheme scheme) {
            Date due = record.getDate("expiredate");
            return scheme.isShowByExpireDate() && due != null ? due : record.getDate("bizdate");
        }
    }
}
