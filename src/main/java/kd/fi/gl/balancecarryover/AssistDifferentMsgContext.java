package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.util.Set;

/**
 * How a balance's stored assist values differ from its account's assist setup, by flex field:
 * required assists the balance has no value for, stored assists the account no longer checks, and
 * tree assists whose stored value has got subordinates (is no longer a leaf).
 */
public class AssistDifferentMsgContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> addMustInputAssists;
    private Set<String> deleteAssists;
    private Set<String> treeBaseAddLeaf;

    public Set<String> getAddMustInputAssists() {
        return addMustInputAssists;
    }

    public void setAddMustInputAssists(Set<String> addMustInputAssists) {
        this.addMustInputAssists = addMustInputAssists;
    }

    public Set<String> getDeleteAssists() {
        return deleteAssists;
    }

    public void setDeleteAssists(Set<String> deleteAssists) {
        this.deleteAssists = deleteAssists;
    }

    public Set<String> getTreeBaseAddLeaf() {
        return treeBaseAddLeaf;
    }

    public void setTreeBaseAddLeaf(Set<String> treeBaseAddLeaf) {
        this.treeBaseAddLeaf = treeBaseAddLeaf;
    }
}
