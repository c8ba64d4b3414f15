/*
 * Stand-in for the finance extension's thread service (kd.bos.ext.fi.thread): the kinds of task the
 * reports hand to it, by which the platform sizes its pools.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    GL_ACCOUNT_BALANCE_QUERY_DATA,
    GL_CASH_FLOW_QUERY_DATA
}
