/*
 * Stand-in for the finance base-data module (kd.fi.bd): how a query built by
 * FlexDynamicOrmBuildHelper joins the assist-dimension values of its flex property. Without a join
 * type the values are left-joined: rows without a value keep that dimension empty.
 */
package kd.fi.bd.enums;

public enum OrmJoinType {

    /** Rows without a value for every requested assist dimension drop out of the query. */
    FORCE_INNER
}
