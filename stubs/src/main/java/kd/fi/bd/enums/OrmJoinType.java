/*
 * Stand-in for the finance base-data module (kd.fi.bd): how a query built by
 * FlexDynamicOrmBuildHelper joins the assist-dimension values of its flex property.
 */
package kd.fi.bd.enums;

public enum OrmJoinType {

    /** Rows without a value for an assist dimension stay, with that dimension empty. */
    LEFT,

    /** Rows without a value for every requested assist dimension drop out of the query. */
    FORCE_INNER
}
