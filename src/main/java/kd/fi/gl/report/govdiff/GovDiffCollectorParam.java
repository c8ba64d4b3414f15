/*
 * Holds the inputs and accumulators that GovDiffCollector shares: the query parameters, the two
 * row layouts, three SumSchemas and a lookup of difference items by id. Everything is built once
 * in the constructor, including a query of all difference items turned into TreeNodes with parent
 * links, so the collector can post amounts to ancestors. The main SumSchema groups difference rows
 * at leaf, parent and total level. The two account schemas hold budget and profit-loss account
 * sums, which the collector reads directly.
 */
package kd.fi.gl.report.govdiff;

import java.util.Arrays;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.MultiFieldMapper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 政府会计差异报表计算SUM构建类
 */
public class GovDiffCollectorParam {

    private final MulOrgQPRpt queryParam;
    private final RowMeta outPutDiffItemRowMeta;
    private final RowMeta outPutAccountRowMeta;

    /**
     * Leaf, parent and total schemas over the diff-item layout; the collector writes into them
     * during collect and reads them in finish.
     */
    private final SumSchema sumSchema;

    //预算会计用于计算本期调节后部分
    private final SumSchema budgetAcctSumSchema;
    //财务会计收入/亏损用于计算财务会计亏损
    private final SumSchema profitLossAcctSumSchema;

    /**
     * Difference items keyed by id, each TreeNode linked to its parent node when that parent had
     * already been read.
     */
    private final MultiFieldMapper<TreeNode> diffItemMapper;

    public GovDiffCollectorParam(MulOrgQPRpt queryParam, RowMeta outPutDiffItemRowMeta, RowMeta outPutAccountRowMeta) {
        this.queryParam = queryParam;
        this.outPutDiffItemRowMeta = outPutDiffItemRowMeta;
        this.outPutAccountRowMeta = outPutAccountRowMeta;
        this.sumSchema = createSumSchema();
        this.budgetAcctSumSchema = createAccountsSumSchema();
        // Two separate instances, so budget and profit-loss sums never mix.
        this.profitLossAcctSumSchema = createAccountsSumSchema();
        this.diffItemMapper = initDiffItemMapping();
    }

    public MulOrgQPRpt getQueryParam() {
        return queryParam;
    }

    public RowMeta getOutPutDiffItemRowMeta() {
        return outPutDiffItemRowMeta;
    }

    public RowMeta getOutPutAccountRowMeta() {
        return outPutAccountRowMeta;
    }

    public SumSchema getSumSchema() {
        return sumSchema;
    }

    public SumSchema getBudgetAcctSumSchema() {
        return budgetAcctSumSchema;
    }

    public SumSchema getProfitLossAcctSumSchema() {
        return profitLossAcctSumSchema;
    }

    public MultiFieldMapper<TreeNode> getDiffItemMapper() {
        return diffItemMapper;
    }

    private MultiFieldMapper<TreeNode> initDiffItemMapping(){
        MultiFieldMapper<TreeNode> diffItemMapper = new MultiFieldMapper<>(new Pair[]{Pair.of("id", (Function<TreeNode, Object>) TreeNode::getId)});
        // The DataSet is closed by try-with-resources once all rows are read.
        try(DataSet diffItemDs = getDiffItemData()){
            while (diffItemDs.hasNext()) {
                Row row = diffItemDs.next();
                TreeNode treeNode = buildNode(row, diffItemMapper);
                diffItemMapper.put(treeNode);
            }
        }
        return diffItemMapper;
    }

    private DataSet getDiffItemData() {

        // longnumber is read under the alias number, and the parent's longnumber under the alias
        // pnum.
        String sql = String.join(",", Arrays
                .asList("id", "masterid", "parent", "parent.longnumber pnum", "longnumber number", "name", "level", "isleaf", "difftype"));

        // No filter is applied, so every difference item is loaded, ordered by id.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_diffitem", sql, null, "id");
    }

    private TreeNode buildNode(Row row, MultiFieldMapper<TreeNode> diffItemMapper) {
        TreeNode node = new TreeNode(row.getLong("id"));
        node.setMasterId(row.getLong("masterid"));
        node.setParentId(row.getLong("parent"));
        // The parent is looked up only among the nodes read so far; if it is not there yet, only
        // the parent id is stored and no parent node is linked.
        diffItemMapper.getByField("id", row.getLong("parent")).ifPresent(node::setParent);
        node.setPropValue("pnum", row.getString("pnum"));
        node.setPropValue("level", row.getInteger("level"));
        node.setPropValue("isleaf", row.getBoolean("isleaf"));
        node.setPropValue("number", row.getString("number"));
        node.setPropValue("difftype", row.getString("difftype"));
        return node;
    }

    /**
     * With organizations shown, the leaf chain is the org-and-item schema with the item-only
     * schema as its parent. Otherwise getOrgSchema returns null, put keeps null, and the item
     * schema becomes the leaf on its own.
     */
    private SumSchema createSumSchema() {
        DataSchema leafSchema = null;
        leafSchema = put(leafSchema,getOrgSchema());
        leafSchema = put(leafSchema, getDiffItemSchema());
        DataSchema parentSchema = getDiffItemSchema();
        DataSchema totalSchema = getTotalSchema();
        return new SumSchema(leafSchema, parentSchema, totalSchema);
    }

    /**
     * Sets only the direct parent of result, so it builds a chain of at most two schemas; a null
     * result with a null input returns null.
     */
    private DataSchema put(DataSchema result,DataSchema input) {
        if(result==null){
            result = input;
        }else{
            result.setParent(input);
        }
        return result;
    }

    private DataSchema getOrgSchema() {
        // 勾选显示组织
        if(queryParam.isShowOrg()){
            String[] grpBy = { "diffitemid", "orgid" };
            String[] sumBy = { "amount", "yearamount" };
            return getDataSchema(grpBy, sumBy);
        }
        return null;
    }

    private DataSchema getDiffItemSchema() {
        String[] grpBy = { "diffitemid" };
        String[] sumBy = { "amount","yearamount" };
        return getDataSchema(grpBy, sumBy);
    }

    private DataSchema getTotalSchema() {
        // No group fields, so all rows sum into a single total.
        String[] grpBy = new String[] {};
        String[] sumBy = { "amount", "yearamount" };
        return getDataSchema(grpBy, sumBy);
    }

    private DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(groupBy, sumBy, getOutPutDiffItemRowMeta());
    }

    private SumSchema createAccountsSumSchema() {
        // Groups account rows on column 0 and sums columns 1 to 4 of the account layout; no parent
        // or total schema is needed.
        DataSchema leaf = new DataSchema(new int[]{0}, new int[]{1,2,3,4});
        return new SumSchema(leaf, null, null);
    }

}
