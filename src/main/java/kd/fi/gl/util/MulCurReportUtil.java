package kd.fi.gl.util;

import java.util.Collection;
import java.util.Locale;

import kd.fi.bd.consts.MCT;

/**
 * The amount fields the reports read in local currency. A book may keep its amounts in more than
 * one local currency; the report's mulcur choice is the number of a multi-currency configuration
 * (LocalCurrencyConfigVO), whose amounts are in the fields named like the local ones with "local"
 * replaced by its key, the number in lower case without "currency" (GrpLocalCurrency: endgrplocal).
 * They are read under the local names (beginlocal, ...); without a choice the local fields are.
 */
public class MulCurReportUtil {

    private static final String LOCAL = "local";
    private static final String[] BALANCE_KINDS = {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};
    private static final String[] BALANCE_LOG_KINDS = {"debit", "credit"};

    private MulCurReportUtil() {
    }

    /** Adds the balance entity's local amount fields: opening, debit, credit, year debit and credit, closing. */
    public static void addBalanceAmountFields(Collection<String> fields, String mulcur) {
        addLocalFields(fields, BALANCE_KINDS, mulcur);
    }

    /** Adds the local field of each amount template ("#" for the amount type) of the balances. */
    public static void addBalanceAmountFields(Collection<String> fields, String templates, String mulcur) {
        for (String template : templates.split(",")) {
            fields.add(select(template.replace("#", LOCAL), mulcur));
        }
    }

    /** Adds the balance log's local amount fields: debit and credit, and their net as beginlocal. */
    public static void addBalanceLogAmountFields(Collection<String> fields, String mulcur) {
        addLocalFields(fields, BALANCE_LOG_KINDS, mulcur);
        fields.add(column("debitlocal", mulcur) + "-" + column("creditlocal", mulcur) + " beginlocal");
    }

    /** Adds the voucher entries' local debit and credit (debitlocal, creditlocal). */
    public static void addVoucherAmountFields(Collection<String> fields, String mulcur) {
        fields.add("entries." + column("debitlocal", mulcur) + " debitlocal");
        fields.add("entries." + column("creditlocal", mulcur) + " creditlocal");
    }

    /** The select item of an opening balance's local amount of that type (field), under the alias. */
    public static String getSingleInitBalanceLocalField(String mulcur, MCT type, String field, String alias) {
        String source = isLocal(mulcur) ? field : column(type.getLocalField(), mulcur);
        return source.equals(alias) ? source : source + " " + alias;
    }

    private static String select(String localField, String mulcur) {
        return isLocal(mulcur) ? localField : column(localField, mulcur) + " " + localField;
    }

    /** The column of the chosen local currency that holds the local field's amount. */
    private static String column(String localField, String mulcur) {
        return localField.replace(LOCAL, key(mulcur));
    }

    private static boolean isLocal(String mulcur) {
        return LOCAL.equals(key(mulcur));
    }

    /** The configuration's key ("local" without a choice). */
    private static String key(String mulcur) {
        return mulcur == null || mulcur.isEmpty() ? LOCAL : mulcur.toLowerCase(Locale.ROOT).replace("currency", "");
    }

    private static void addLocalFields(Collection<String> fields, String[] kinds, String mulcur) {
        for (String kind : kinds) {
            fields.add(select(kind + LOCAL, mulcur));
        }
    }

    /**
     * The voucher select list with the entries' local amounts (entries.debitlocal,
     * entries.creditlocal) read from the configuration's fields; aliases stay as written.
     */
    public static String replaceVchLocalAmountFields(String selectFields, String mulcur) {
        return isLocal(mulcur) ? selectFields
                : selectFields.replaceAll("entries\\.(debit|credit)local\\b", "entries.$1" + key(mulcur));
    }

    /** As replaceVchLocalAmountFields, for a select list that aliases the amounts by their local names. */
    public static String mulCurVoucherAmountToLocalAlias(String selectFields, String mulcur) {
        return replaceVchLocalAmountFields(selectFields, mulcur);
    }
}
