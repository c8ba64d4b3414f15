/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): the base of a tree
 * report's data plug-in, which returns the nodes of the tree shown beside a report. The host
 * hands in the query parameter and the id of the selected node (null on the first load).
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    public abstract List<TreeNode> query(ReportQueryParam param, String selectedObj) throws Throwable;
}
