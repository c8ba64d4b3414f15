package kd.fi.gl.report.accbalance.v2.collect;

/**
 * A node of a summary tree: its key (K), and all rows (R) of its subtree with its own sum row, which
 * hands the collected data out once.
 */
public interface ISumNode<K, L, R> {

    K getValue();

    R getAllData();

    void close();
}
