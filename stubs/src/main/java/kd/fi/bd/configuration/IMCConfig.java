/*
 * Stand-in for the finance base-data module (kd.fi.bd.configuration): which account query the
 * callers use. OLD reads the account table directly, NEW asks the account query facade, CHECK runs
 * both and compares them. The stand-in host keeps the choice in the Java system property
 * fi.bd.imc.querypattern (old, new or check); it is NEW when not set.
 */
package kd.fi.bd.configuration;

import java.util.Locale;

public class IMCConfig {

    public enum QueryPattern {
        OLD, NEW, CHECK
    }

    private IMCConfig() {
    }

    public static QueryPattern getQueryPattern() {
        String value = System.getProperty("fi.bd.imc.querypattern", "new");
        return QueryPattern.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
