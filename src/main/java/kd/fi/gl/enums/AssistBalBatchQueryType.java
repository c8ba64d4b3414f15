package kd.fi.gl.enums;

/**
 * How a batch of the auxiliary sub-ledger is cut: one account, assist value and currency group
 * (GROUP) or one organisation (ORG).
 */
public enum AssistBalBatchQueryType {
    GROUP,
    ORG
}
