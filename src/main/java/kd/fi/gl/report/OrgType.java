package kd.fi.gl.report;

/**
 * The kind of organisation a report runs for: ENTITY is one accounting organisation on its own,
 * SUMMARY several organisations (more than one selected, or one with subordinate organisations)
 * whose figures are reported together.
 */
public enum OrgType {
    ENTITY,
    SUMMARY
}
