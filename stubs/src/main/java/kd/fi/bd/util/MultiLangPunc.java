/*
 * Stand-in for the finance base-data module (kd.fi.bd): punctuation of the user's language. The
 * stand-in shows the texts' default language (Chinese), so it gives that language's marks.
 */
package kd.fi.bd.util;

public class MultiLangPunc {

    private MultiLangPunc() {
    }

    /** The semicolon that separates two clauses of a message. */
    public static String semicolon() {
        return "；";
    }
}
