/*
 * Stand-in for the platform's tree control model (kd.bos.entity.tree): one node of a tree that a
 * tree report plug-in returns, under its parent's id (null for a root), with its text and whether
 * it is shown opened.
 */
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
