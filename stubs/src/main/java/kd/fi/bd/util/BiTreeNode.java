/*
 * Stand-in for the finance base-data module (kd.fi.bd): a tree node linked both ways, with its id,
 * its data, its parent and children and free properties; walks visit a node before (preTravel) or
 * after (postTravel) its children.
 */
package kd.fi.bd.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BiTreeNode<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K id;
    private final V data;
    private BiTreeNode<K, V> parent;
    private final List<BiTreeNode<K, V>> child = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public V getData() {
        return data;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    /** The parent's id, null for a root. */
    public K getParentId() {
        return parent == null ? null : parent.getId();
    }

    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    public void addChild(BiTreeNode<K, V> node) {
        node.parent = this;
        child.add(node);
    }

    public Object getPropValue(String name) {
        return props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public void preTravel(Consumer<BiTreeNode<K, V>> visitor) {
        visitor.accept(this);
        new ArrayList<>(child).forEach(node -> node.preTravel(visitor));
    }

    public void postTravel(Consumer<BiTreeNode<K, V>> visitor) {
        new ArrayList<>(child).forEach(node -> node.postTravel(visitor));
        visitor.accept(this);
    }

    /**
     * A copy of the tree below this node without the nodes whose property isretain is false (and
     * what lies below them); the data objects are shared.
     */
    @Override
    public BiTreeNode<K, V> clone() {
        BiTreeNode<K, V> copy = new BiTreeNode<>(id, data);
        copy.props.putAll(props);
        for (BiTreeNode<K, V> node : child) {
            if (!Boolean.FALSE.equals(node.getPropValue("isretain"))) {
                copy.addChild(node.clone());
            }
        }
        return copy;
    }
}
