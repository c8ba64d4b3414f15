/*
 * Stand-in for the platform's data set engine (kd.bos.algo): how join rows are matched. INNER keeps
 * matched pairs, LEFT/RIGHT also keep that side's unmatched rows (the other side null), FULL keeps
 * both sides' unmatched rows, CROSS pairs every left row with every right row.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
