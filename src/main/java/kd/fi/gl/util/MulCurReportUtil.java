package kd.fi.gl.util;

import java.util.List;
import java.util.Locale;

import kd.fi.bd.consts.MCT;

/**
 * The local amount fields of the reports under the filter's multi-currency choice (mulcur): the
 * book's own local currency (no choice, or LocalCurrency) reads the local fields; a multi-currency
 * configuration (its number, e.g. GrpLocalCurrency) reads the fields named with its key in place of
 * "local" (debitgrplocal), each selected under the local field's name.
 */
public class MulCurReportUtil {

    private static final String OWN_LOCAL = "LocalCurrency";

    private MulCurReportUtil() {
    }

    /** Adds the local field of each amount template ("#" for the amount type) of the balances. */
    public static void addBalanceAmountFields(List<String> selects, String templates, String mulcur) {
        for (String template : templates.split(",")) {
            selects.add(select(template.replace("#", "local"), mulcur));
        }
    }

    /** Adds the local debit, credit and their net (beginlocal) of the balance log. */
    public static void addBalanceLogAmountFields(List<String> selects, String mulcur) {
        String debit = field("debitlocal", mulcur);
        String credit = field("creditlocal", mulcur);
        selects.add(select("debitlocal", mulcur));
        selects.add(select("creditlocal", mulcur));
        selects.add(debit + "-" + credit + " beginlocal");
    }

    /** Adds the local debit and credit of the voucher entries. */
    public static void addVoucherAmountFields(List<String> selects, String mulcur) {
        selects.add("entries." + field("debitlocal", mulcur) + " debitlocal");
        selects.add("entries." + field("creditlocal", mulcur) + " creditlocal");
    }

    /** The select item of an opening balance's local amount of that type, under the alias. */
    public static String getSingleInitBalanceLocalField(String mulcur, MCT type, String field, String alias) {
        String source = isOwnLocal(mulcur) ? field : field(type.getLocalField(), mulcur);
        return source.equals(alias) ? source : source + " " + alias;
    }

    private static String select(String localField, String mulcur) {
        return isOwnLocal(mulcur) ? localField : field(localField, mulcur) + " " + localField;
    }

    private static String field(String localField, String mulcur) {
        return isOwnLocal(mulcur) ? localField
                : localField.replace("local", mulcur.toLowerCase(Locale.ROOT).replace("currency", ""));
    }

    private static boolean isOwnLocal(String mulcur) {
        return mulcur == null || mulcur.trim().isEmpty() || OWN_LOCAL.equals(mulcur);
    }
}
