package kd.fi.gl.report.subsidiary;

/**
 * Options of the assist-dimension balance query.
 */
public class AssistBalanceQuery {

    private AssistBalanceQuery() {
    }

    /**
     * How the assist values of a balance query come back: a custom flex option asks for the
     * values to be selected in the balance rows themselves.
     */
    public static final class CustomFlexProperty {

        private static final String NONE_DETAIL = "nodetail:";

        private CustomFlexProperty() {
        }

        /**
         * The option that selects the assist values without their detail (number, name) under the
         * alias, e.g. "nodetail:assval".
         */
        public static String ofNoneDetailAlia(String alias) {
            return NONE_DETAIL + alias;
        }
    }
}
