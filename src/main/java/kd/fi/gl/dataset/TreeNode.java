package kd.fi.gl.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a base-data tree (accounts, cash-flow items, ...) as the collectors walk it: its id,
 * its parent and children, and the properties the report reads (number, level, isleaf, ...).
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private Long masterId;
    private Long parentId;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public TreeNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /** The master id (a primitive, so that it compares with an id by value). */
    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    /** The parent's id, kept also when the parent node is not linked; 0 when none is set. */
    public long getParentId() {
        return parentId == null ? 0L : parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public TreeNode getParent() {
        return parent;
    }

    /** Hangs this node under the parent (null: a root). */
    public void setParent(TreeNode parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public Object getPropValue(String name) {
        return props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }
}
