package kd.fi.gl.report.accbalance.v2.collect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a summary tree with its children by key (in the order they were added) and its level;
 * leaf data (L) handed to a node is summed into it by the subclass.
 */
public abstract class AbstractSumTreeNode<K, L, R> implements ISumNode<K, L, R> {

    private final Map<K, ISumNode<K, L, R>> children = new LinkedHashMap<>();
    private int level;

    public Map<K, ISumNode<K, L, R>> getChildren() {
        return children;
    }

    public void addChild(ISumNode<K, L, R> child) {
        children.put(child.getValue(), child);
    }

    public int getLevel() {
        return level;
    }

    protected void setLevel(int level) {
        this.level = level;
    }

    /** Hands leaf data to this node. */
    public void addLeafData(L data) {
        setLeafData(data);
    }

    protected abstract void setLeafData(L data);

    /** Drops the children, whose data has been handed out. */
    @Override
    public void close() {
        children.clear();
    }
}
