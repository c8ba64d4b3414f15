package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A tree node that knows its parent and its children, by id; V is the type of data the tree
 * carries, and a node may hold free properties.
 * quickBuildTree builds a tree from id/parent-id pairs.
 */
public class BiTreeNode<K, V> {

    private final K id;
    private BiTreeNode<K, V> parent;
    private final List<BiTreeNode<K, V>> children = new ArrayList<>();
    private final V data;
    private final Map<String, Object> props = new HashMap<>();

    private BiTreeNode(K id) {
        this(id, null);
    }

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    /**
     * The tree of the relations, without data (of the given data type): one node per id, under
     * the node of its parent id. The parent id that has no relation of its own is the root.
     */
    public static <K, V> BiTreeNode<K, V> quickBuildTree(List<TreeNodeRelation<K>> relations, Class<V> dataType) {
        Map<K, BiTreeNode<K, V>> nodes = new LinkedHashMap<>();
        for (TreeNodeRelation<K> relation : relations) {
            nodes.put(relation.id, new BiTreeNode<>(relation.id));
        }
        BiTreeNode<K, V> root = null;
        for (TreeNodeRelation<K> relation : relations) {
            BiTreeNode<K, V> parent = nodes.get(relation.parentId);
            if (parent == null) {
                if (root == null || !Objects.equals(root.id, relation.parentId)) {
                    if (root != null) {
                        throw new IllegalArgumentException("More than one root: " + root.id + ", " + relation.parentId);
                    }
                    root = new BiTreeNode<>(relation.parentId);
                }
                parent = root;
            }
            parent.addChild(nodes.get(relation.id));
        }
        return root;
    }

    public void addChild(BiTreeNode<K, V> child) {
        child.parent = this;
        children.add(child);
    }

    public K getId() {
        return id;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    /** The parent's id; null for the root. */
    public K getParentId() {
        return parent == null ? null : parent.id;
    }

    public V getData() {
        return data;
    }

    public List<BiTreeNode<K, V>> getChild() {
        return children;
    }

    public Object getPropValue(String name) {
        return props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    /** Visits each child's subtree in order, then this node. */
    public void postTravel(Consumer<BiTreeNode<K, V>> visitor) {
        for (BiTreeNode<K, V> child : children) {
            child.postTravel(visitor);
        }
        visitor.accept(this);
    }

    /**
     * A copy of the tree below this node without the nodes whose property isretain is false (and
     * what lies below them); the data is shared.
     */
    @Override
    public BiTreeNode<K, V> clone() {
        BiTreeNode<K, V> copy = new BiTreeNode<>(id, data);
        copy.props.putAll(props);
        for (BiTreeNode<K, V> child : children) {
            if (!Boolean.FALSE.equals(child.getPropValue("isretain"))) {
                copy.addChild(child.clone());
            }
        }
        return copy;
    }

    /** Visits this node, then each child's subtree in order. */
    public void preTravel(Consumer<BiTreeNode<K, V>> visitor) {
        visitor.accept(this);
        for (BiTreeNode<K, V> child : children) {
            child.preTravel(visitor);
        }
    }

    /** The tree as text: one node id per line (lines joined by the separator), indented by depth. */
    public String showFormatTree(String separator) {
        StringBuilder text = new StringBuilder();
        format(text, "", separator);
        return text.toString();
    }

    private void format(StringBuilder text, String indent, String separator) {
        if (text.length() > 0) {
            text.append(separator);
        }
        text.append(indent).append(id);
        for (BiTreeNode<K, V> child : children) {
            child.format(text, indent + "  ", separator);
        }
    }

    /** One node's id and its parent's id. */
    public static class TreeNodeRelation<K> {

        private final K id;
        private final K parentId;

        public TreeNodeRelation(K id, K parentId) {
            this.id = id;
            this.parentId = parentId;
        }
    }
}
