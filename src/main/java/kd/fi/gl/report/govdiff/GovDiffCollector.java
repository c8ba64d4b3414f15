/*
 * Builds the six sections of the government accounting difference report. Source rows arrive
 * through putData and collect. collectIt looks up each row's difference item in the tree held by
 * the parameter object and posts copies to the leaf, ancestor and total DataSchemas, negating
 * amounts for some difference types. finish then reads those schemas together with the budget and
 * profit-loss account sums. It turns each section into a DataSet on the shared outPutRptRowMeta
 * layout and unions them, ordered by classify and longnumber. All rows must be collected before
 * finish runs, because the schemas are the only state shared between the two phases.
 */
package kd.fi.gl.report.govdiff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.govt.constant.GovDiffType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;

/**
 * 政府会计核算差异表： 按差异项目、和组织核算差异部分收集器
 */
public class GovDiffCollector implements ICollector {

    private final Map<String,String> errorMap = Maps.newHashMap();

    private final GovDiffCollectorParam collectorParam;

    /**
     * Position of the difference item id in the diff-item row layout; collectIt reads this slot
     * and overwrites it when posting rows to ancestor items.
     */
    private final int diffItemIndex;

    /**
     * The layout every report section is projected onto, so that the six DataSets in finish have
     * identical columns and can be unioned.
     */
    private final RowMeta outPutRptRowMeta;


    public GovDiffCollector(GovDiffCollectorParam collectorParam) {
        this.collectorParam = collectorParam;
        this.diffItemIndex = collectorParam.getOutPutDiffItemRowMeta().getFieldIndex("diffItemid", false);
        this.outPutRptRowMeta = createRowMeta();
    }


    /**
     * Hands every source row, together with this collector, to the given output function; nothing
     * is collected until this runs.
     */
    public void putData(DataSet dataSource, OutPutFunction govDiffOutPut) {
        for (Row row : dataSource) {
            govDiffOutPut.output(row, this);
        }
    }

    @Override
    public void collect(Object[] data) {
        collectIt(data);
    }

    @Override
    public void addSelector(ISelector selector) {

    }

    @Override
    public DataSet finish() {
        // Field names of the shared layout; every section is selected down to exactly this list
        // before the union.
        String[] fieldSel = Arrays.stream(outPutRptRowMeta.getFields()).map(Field::getName).toArray(String[]::new);
        //部分一：预算结余部分
        DataSet budgetSurplus = getAdjustedSurplus().select(fieldSel);
        //部分二：按项目及组织的差异明细
        Map<GroupKey, Object[]> allData = new HashMap<>();
        // Leaf data with its parent chain and the parent-item data are merged into one map, and
        // rows with the same group key are summed rather than overwritten.
        putAll(allData, collectorParam.getSumSchema().getLeafDataSchema());
        putAll(allData, collectorParam.getSumSchema().getParentDataSchema());
        List<Object[]> sort = sort(allData);
        // Rows are laid out with the diff-item row layout, ordered by the first group-key value.
        DataSet leafDataSet = Algo.create(this.getClass().getName()).createDataSet(sort.iterator(), collectorParam.getOutPutDiffItemRowMeta());
        //补全项目名称、编码、层次
        leafDataSet = addDiffItemInfo(leafDataSet, false);
        // Detail rows are tagged classify 2, the same section number as the adjustment total, and
        // get a display text made of number and name joined by a space.
        leafDataSet = leafDataSet.addField("2", "classify").addField("CONCAT(number,' ',name)", "numname");
        leafDataSet = leafDataSet.select(fieldSel);
        // 部分三：差异调节事项
        DataSet diffAdjustment = getAdjustment().select(fieldSel);
        // 部分四：按预算会计口径调节后本期预算结余
        DataSet surplus = getAdjustedSurplus(budgetSurplus, diffAdjustment).select(fieldSel);
        // 部分五：财务会计亏损总额
        DataSet budgetDeficit = getFinancialSurplus().select(fieldSel);
        // 部分六：差异
        DataSet diffValue = getDifferenceValue(surplus.copy(),budgetDeficit.copy()).select(fieldSel);
        // The section calculations above read copies, so these originals still hold their rows for
        // the union. Sorting on classify 1 to 5 puts the sections in order, and within classify 2
        // the detail rows follow longnumber.
        return budgetSurplus.union(diffAdjustment).union(leafDataSet).union(surplus).union(budgetDeficit).union(diffValue).orderBy(getOrder());
    }

    /**
     * Section layout: both amounts, the difference item id, the org id only when the query shows
     * organizations, the display texts, level, section number and longnumber for sorting.
     */
    private RowMeta createRowMeta() {
        List<Field> fields = Lists.newArrayList();
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("yearamount", DataType.BigDecimalType));
        fields.add(new Field("diffitemid", DataType.BigDecimalType));
        if(collectorParam.getQueryParam().isShowOrg())
            fields.add(new Field("orgid", DataType.LongType));
        fields.add(new Field("name", DataType.StringType));
        fields.add(new Field("numname", DataType.StringType));
        fields.add(new Field("level", DataType.IntegerType));
        fields.add(new Field("classify", DataType.IntegerType));
        fields.add(new Field("longnumber", DataType.StringType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 预算会计：收入类科目减去支出类科目为本期预算结余
     */
    private DataSet getAdjustedSurplus() {
        //本期金额
        Collection<Object[]> values = collectorParam.getBudgetAcctSumSchema().getLeafDataSchema().getData().values();
        DataSet accBalance = Algo.create(this.getClass().getName()).createDataSet(values.iterator(), collectorParam.getOutPutAccountRowMeta());
        // Grouping with no keys collapses all account rows into one total row, so the loop runs at
        // most once; if it yields no row, both amounts stay zero.
        DataSet balAmount = accBalance.groupBy().sum("debitlocal").sum("creditlocal").sum("yeardebitlocal").sum("yearcreditlocal").finish();
        BigDecimal totalCurPeriodAmt = BigDecimal.ZERO;
        BigDecimal totalCurYearPeriodAmt=BigDecimal.ZERO;
        for(Row row:balAmount){
            // Surplus is credit minus debit, e.g. credit 500 and debit 300 give 200 for the
            // period; the year figures are worked out the same way.
            totalCurPeriodAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
            totalCurYearPeriodAmt = row.getBigDecimal("yearcreditlocal").subtract(row.getBigDecimal("yeardebitlocal"));
        }

        // Wrapped as a single row with section number 1.
        Object[] newValues = getTransFormValue(GovDiffRowLabelLoader.getBudgetSurplusRowLabel(),totalCurPeriodAmt,totalCurYearPeriodAmt,1);
        Iterator<Object[]> iterator = Arrays.stream(new Object[][]{newValues}).iterator();
        return Algo.create(this.getClass().getName()).createDataSet(iterator,outPutRptRowMeta);
    }

    /**
     * 差异调节事项 本期调节合计及本年调节累计
     */
    private DataSet getAdjustment(){
        DataSchema totalDataSchema = collectorParam.getSumSchema().getTotalDataSchema();
        //本期金额 本年类型合计
        BigDecimal totalCurPeriodAmt = BigDecimal.ZERO;
        BigDecimal totalCurYearPeriodAmt=BigDecimal.ZERO;
        // Only the first row is read and the loop breaks; its first two entries are taken as the
        // period and year amounts, and with no collected rows both stay zero.
        for(Object[] totalRow : totalDataSchema.getData().values()){
            totalCurPeriodAmt = (BigDecimal) totalRow[0];
            totalCurYearPeriodAmt = (BigDecimal) totalRow[1];
            break;
        }
        Object[] values = getTransFormValue(GovDiffRowLabelLoader.getAdjustmentRowLabel(),totalCurPeriodAmt,totalCurYearPeriodAmt,2);
        Iterator<Object[]> newTotalValueIt = Arrays.stream(new Object[][]{values}).iterator();
        return Algo.create(this.getClass().getName()).createDataSet(newTotalValueIt,outPutRptRowMeta);
    }

    /**
     * 按预算会计口径调节后本期结余:部分一+部分三
     */
    private DataSet getAdjustedSurplus(DataSet budgetSurplus,DataSet diffAdjustment){
        // Section one plus section three: the two single rows are unioned and summed, e.g. a
        // surplus of 200 and adjustments of -30 give 170.
        DataSet surplus = budgetSurplus.copy().union(diffAdjustment.copy());
        surplus = surplus.groupBy().sum("amount").sum("yearamount").finish();
        // 部分四：按预算会计口径调节后本期预算结余
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalYearamount = BigDecimal.ZERO;
        for (Row row : surplus) {
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal yearamount = row.getBigDecimal("yearamount");
            totalAmount = totalAmount.add(amount);
            totalYearamount = totalYearamount.add(yearamount);
        }
        Object[] values = getTransFormValue(GovDiffRowLabelLoader.getAdjustedSurplusRowLabel(),totalAmount,totalYearamount,3);
        Iterator<Object[]> iterator = Arrays.stream(new Object[][]{values}).iterator();
        return Algo.create(this.getClass().getName()).createDataSet(iterator,outPutRptRowMeta);
    }

    /**
     * 财务会计中收入总额-支出总额即为亏损总额
     */
    private DataSet getFinancialSurplus() {
        //本期金额
        Collection<Object[]> values = collectorParam.getProfitLossAcctSumSchema().getLeafDataSchema().getData().values();
        // Same calculation as the budget surplus, but over the profit-loss account sums.
        DataSet accBalance = Algo.create(this.getClass().getName()).createDataSet(values.iterator(), collectorParam.getOutPutAccountRowMeta());
        DataSet balAmount = accBalance.groupBy().sum("debitlocal").sum("creditlocal").sum("yeardebitlocal").sum("yearcreditlocal").finish();
        BigDecimal totalCurPeriodAmt = BigDecimal.ZERO;
        BigDecimal totalCurYearPeriodAmt = BigDecimal.ZERO;
        for (Row row : balAmount) {
            totalCurPeriodAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
            totalCurYearPeriodAmt = row.getBigDecimal("yearcreditlocal").subtract(row.getBigDecimal("yeardebitlocal"));
        }
        // Section number 4.
        Object[] newValues = getTransFormValue(GovDiffRowLabelLoader.getFinancialSurplusRowLabel(),totalCurPeriodAmt,totalCurYearPeriodAmt,4);
        Iterator<Object[]> iterator = Arrays.stream(new Object[][]{newValues}).iterator();
        return Algo.create(this.getClass().getName()).createDataSet(iterator,outPutRptRowMeta);
    }

    /**
     * 部分六：本期差异合计和本年差异累计：部分四-部分五
     */
    private DataSet getDifferenceValue(DataSet surplus,DataSet budgetDeficit){

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalYearamount = BigDecimal.ZERO;
        BigDecimal amount;
        BigDecimal yearamount;
        // Each input holds at most one row. Section four's amounts are added and section five's
        // subtracted, e.g. 170 minus 120 gives 50, and a missing row counts as zero.
        if(surplus.hasNext()){
            Row row = surplus.next();
            amount = row.getBigDecimal("amount");
            yearamount = row.getBigDecimal("yearamount");
            totalAmount = totalAmount.add(amount);
            totalYearamount = totalYearamount.add(yearamount);
        }

        if(budgetDeficit.hasNext()){
            Row row = budgetDeficit.next();
            amount = row.getBigDecimal("amount");
            yearamount = row.getBigDecimal("yearamount");
            totalAmount = totalAmount.subtract(amount);
            totalYearamount = totalYearamount.subtract(yearamount);
        }

        Object[] values = getTransFormValue(GovDiffRowLabelLoader.getDifferenceRowLabel(),totalAmount,totalYearamount,5);
        Iterator<Object[]> iterator = Arrays.stream(new Object[][]{values}).iterator();
        return Algo.create(this.getClass().getName()).createDataSet(iterator,outPutRptRowMeta);
    }

    /**
     * Builds one row in the section layout. Only numname, amount, yearamount and classify are
     * filled, by field name, and every other field, including diffitemid, level and longnumber, is
     * left null.
     */
    private Object[] getTransFormValue(String rowLabel, BigDecimal curPeriodAmt, BigDecimal curYearPeriodAmt, int classify){
        Map<String, Function<String, Object>> fileValues = Maps.newHashMap();
        fileValues.put("numname", (Function<String, Object>) fileName -> getNumNameFormat(rowLabel));
        fileValues.put("amount", (Function<String, Object>) fileName -> curPeriodAmt);
        fileValues.put("yearamount", (Function<String, Object>) fileName -> curYearPeriodAmt);
        fileValues.put("classify", (Function<String, Object>) fileName -> classify);
        Object[] values = new Object[outPutRptRowMeta.getFieldCount()];
        transformValues(values, fileValues);
        return values;
    }

    /**
     * Field names are lowercased before the lookup, so the map keys must be lowercase; a field
     * with no entry gets null.
     */
    private void transformValues(Object[] values, Map<String, Function<String, Object>> fieldValues) {
        for(int i = 0; i < outPutRptRowMeta.getFields().length; i++) {
            String name = outPutRptRowMeta.getField(i).getName().toLowerCase(Locale.ENGLISH);
            values[i] = null == fieldValues.get(name) ? null : fieldValues.get(name).apply(name);
        }
    }

    private static String getNumNameFormat(String label)
    {
        return String.format("%s",label);
    }

    private String[] getOrder(){
        List<String> orderList = new ArrayList<>();
        orderList.add("classify");
        orderList.add("longnumber");
        return orderList.toArray(new String[0]);
    }

    /**
     * Adds name, number, longnumber and level from the difference item base data by matching
     * diffitemid to id. With isTotal false, as in finish, the right join keeps every item returned
     * by getDiffItem, so items that collected nothing still appear with empty amounts, while rows
     * whose item is not found are dropped.
     */
    private DataSet addDiffItemInfo(DataSet dataSet,boolean isTotal){
        DataSet selAllAcctSet = getDiffItem();
        JoinType joinType = isTotal?JoinType.LEFT:JoinType.RIGHT;
        return dataSet.join(selAllAcctSet, joinType).on("diffitemid", "id")
                .select(GLUtil.getDataSetCols(dataSet).toArray(new String[0]), new String[] {"name", "number", "longnumber","level"})
                .finish();
    }

    private DataSet getDiffItem(){
        MulOrgQPRpt queryParam = collectorParam.getQueryParam();
        // Restricted by the base data filter of gl_diffitem for the organization returned by
        // getPorg.
        QFilterBuilder qFilterBuilder = new QFilterBuilder().add(BaseDataServiceHelper.getBaseDataFilter("gl_diffitem",queryParam.getPorg()));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_diffitem", "id,number,longnumber,name,level,isleaf,difftype,parent,masterid", qFilterBuilder.toArray(new QFilter[0]), null);
    }

    /**
     * 按分组键的第一个值排序
     */
    private List<Object[]> sort(Map<GroupKey, Object[]> data) {
        // Compares the first id of each group key as a long; the sorted row values are returned
        // and the keys are discarded.
        return data.entrySet().stream().sorted((e1, e2) -> {
            Object[] k1 = e1.getKey().getIds();
            Object[] k2 = e2.getKey().getIds();
            return Long.compare(((Number) k1[0]).longValue(), ((Number) k2[0]).longValue());
        }).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * Walks the schema and then each parent schema in turn, merging every group's row into data. A
     * key already present is combined through the current schema's sum, and a null schema ends the
     * recursion.
     */
    private void putAll(Map<GroupKey, Object[]> data, DataSchema dataSchema) {
        if (dataSchema != null) {
            Map<GroupKey, Object[]> schemaData = dataSchema.getData();
            for (Map.Entry<GroupKey, Object[]> groupKeyEntry : schemaData.entrySet()) {
                data.compute(groupKeyEntry.getKey(), (k, v) -> {
                    if (v == null) {
                        return groupKeyEntry.getValue();
                    }
                    return dataSchema.sum(v, groupKeyEntry.getValue());
                });
            }

            putAll(data, dataSchema.getParent());
        }
    }

    public Map<String,String> getErrorMap() {
        return errorMap;
    }

    private void collectIt(Object[] value){
        // The id slot must hold a long. A row whose id has no node in the mapper is skipped
        // entirely and reaches no schema.
        long diffItemId = (long) value[diffItemIndex];
        Optional<TreeNode> treeNodeOpt = collectorParam.getDiffItemMapper().getByField("id", diffItemId);
        treeNodeOpt.ifPresent(treeNode -> {
            boolean isleaf = (boolean) treeNode.getPropValue("isleaf");
            // Only leaf items feed the leaf schema, but every item, leaf or not, feeds the
            // ancestor chain.
            if(isleaf)
                outPutLeafData(value);
            outPutParentData(value, treeNode);
            // The total schema always receives a copy. For types that need negation, its sum
            // columns are negated, e.g. 100 becomes -100, so these types reduce the grand total.
            Object[] parentValue = value.clone();
            if(isAmtNegate(treeNode)){
                parentValue[diffItemIndex] = treeNode.getId();
                int[] sumIndex = collectorParam.getSumSchema().getTotalDataSchema().getSumIndex();

                for(int index:sumIndex){
                    parentValue[index] = ((BigDecimal)parentValue[index]).negate();
                }
            }
            collectorParam.getSumSchema().getTotalDataSchema().outPutData(parentValue);
        });
    }

    /**
     * 输出父节点数据
     */
    private void outPutParentData(Object[] value,TreeNode treeNode){
        // A leaf starts at its parent because its own row already went to the leaf schema; a
        // non-leaf item posts to itself first and then to its ancestors.
        boolean isleaf = (boolean) treeNode.getPropValue("isleaf");

        if(isleaf){
            TreeNode parent = treeNode.getParent();
            outPutParentDataHelper(value,parent,treeNode);
        }else{
            outPutParentDataHelper(value,treeNode,treeNode);
        }
    }

    /**
     * 输出叶子节点数据
     */
    private void outPutLeafData(Object[] value){
        // 当前行数据复制
        Object[] copyObject = Arrays.copyOf(value, value.length);
        // A copy goes to the leaf schema and then, unchanged, to each of its parent schemas, e.g.
        // with organizations shown, first the item-and-org schema and then the item-only schema.
        DataSchema leafDataSchema = collectorParam.getSumSchema().getLeafDataSchema();
        leafDataSchema.outPutData(copyObject,x->Boolean.TRUE,true);
        outPutDimData(leafDataSchema.getParent(),copyObject);
    }

    private void outPutParentDataHelper(Object[] value,TreeNode parentNode,TreeNode leafNode){
        // Ends the recursion above the root.
        if(parentNode==null)
            return;
        DataSchema parentDataSchema = collectorParam.getSumSchema().getParentDataSchema();
        // Each level gets a fresh copy with the id replaced by that ancestor's id, so the caller's
        // array stays unchanged.
        Object[] parentValue = value.clone();
        parentValue[diffItemIndex] = parentNode.getId();
        int[] sumIndex = parentDataSchema.getSumIndex();
        // Whether to negate depends on the original item's type, but negation is applied only at
        // the ancestor whose id is 1; every other ancestor gets the amounts as they came.
        if(isAmtNegate(leafNode)){
            Optional<TreeNode> pNode = collectorParam.getDiffItemMapper().getByField("id", parentNode.getId());
            pNode.ifPresent(node -> {
                if(node.getId()==1){
                    for(int index:sumIndex){
                        parentValue[index] = ((BigDecimal)parentValue[index]).negate();
                    }
                }
            });
        }
        parentDataSchema.outPutData(parentValue);
        outPutDimData(parentDataSchema.getParent(),parentValue);
        // Moves one level up and still passes the original item for the type check.
        outPutParentDataHelper(value,parentNode.getParent(),leafNode);
    }


    /**
     * Posts the same array to the schema and to all its parents; the array is not copied between
     * levels.
     */
    private void outPutDimData(DataSchema schema,Object[] value){
        if(schema==null)
            return;
        schema.outPutData(value);
        outPutDimData(schema.getParent(),value);
    }

    /**
     * True for the BUD_INCOME and FIN_OUTCOME difference types, after converting the stored
     * difftype text through GovDiffType.of.
     */
    public boolean isAmtNegate(TreeNode leafNode){
        GovDiffType difftype = GovDiffType.of(String.valueOf(leafNode.getPropValue("difftype")));
        return GovDiffType.BUD_INCOME == difftype || GovDiffType.FIN_OUTCOME == difftype;
    }

    public GovDiffCollectorParam getCollectorParam(){
        return collectorParam;
    }

}
