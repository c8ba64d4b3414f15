package kd.fi.gl.util;

import java.util.Collection;
import java.util.Locale;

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

    /** Adds the balance log's local amount fields: debit and credit. */
    public static void addBalanceLogAmountFields(Collection<String> fields, String mulcur) {
        addLocalFields(fields, BALANCE_LOG_KINDS, mulcur);
    }

    private static void addLocalFields(Collection<String> fields, String[] kinds, String mulcur) {
        String columns = mulcur == null || mulcur.isEmpty() ? LOCAL : mulcur.toLowerCase(Locale.ROOT).replace("currency", "");
        for (String kind : kinds) {
            fields.add(LOCAL.equals(columns) ? kind + LOCAL : kind + columns + " " + kind + LOCAL);
        }
    }
}
