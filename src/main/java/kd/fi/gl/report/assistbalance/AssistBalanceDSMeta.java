/*
 * Turns each AssistBalanceSubtotal row of the assist balance report into a flat list of typed
 * column values. The constructor reads the query parameters once, then appends ColumnMeta entries
 * in a fixed order: row type, one column per assist filter entry, account, currency, org, measure
 * unit, common assist values, name, an optional report currency, assist tree fields, and then five
 * amount blocks from year begin to period end. Each entry carries a lambda that runs later for
 * each subtotal and uses the flags captured here. build() returns the finished list.
 * AssistBalanceContext must already supply an account index when the constructor runs, because
 * that index is read up front.
 */
package kd.fi.gl.report.assistbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.ColumnMeta;
import kd.fi.gl.util.IDataSetMeta;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Column layout is fixed when the object is built; no method of this class adds columns after the
 * constructor, so one instance describes one query's layout.
 */
public class AssistBalanceDSMeta implements IDataSetMeta<AssistBalanceSubtotal> {

    /**
     * Ordered column definitions: list order is the order of the add calls in the constructor and
     * the build helpers, so moving a call moves that column. The capacity of 8 is only a starting
     * size; the list grows well past it.
     */
    private List<ColumnMeta<AssistBalanceSubtotal>> rowConverter=new ArrayList<>(8);

    private static final String ASSIST_FIELD_PREFIX="assval";

    /**
     * Builds all columns eagerly. assistFilterEntries sets how many assval columns exist and their
     * types. comassistLength sets how many comassistNid columns exist, and zero adds none. qParam
     * supplies the currency, org, quantity and report-currency switches that the lambdas capture.
     */
    @SdkDeprecated
    public AssistBalanceDSMeta(List<AssistFilterEntry> assistFilterEntries, MulOrgQPRpt qParam, int comassistLength) {
        // The report currency is kept only when report currency display is on; an empty Optional
        // later leaves out the currencyrptid column, so the column count depends on this flag.
        Optional<Long> rptCurrency = Optional.ofNullable(qParam.isShowRpt()?qParam.getCurRpt():null);
        // Query local currency; a value of 0 means local amounts are hidden, which
        // isHideLocalAmount records below.
        long localCurrency = qParam.getCurLocal();
        // Captured by the currencyid column to decide which row types keep their currency id.
        boolean isShowCurrencyColumn=qParam.isAllCurrency();
        // Resolved once here and captured by the number column, while the name column looks the
        // account up through AssistBalanceContext each time it is evaluated.
        AccountIndex accountIndex=AssistBalanceContext.get().getAccountIndex();
        // The row type column holds the SubtotalType's toString, so the subtotal level survives in
        // the flat row.
        rowConverter.add(new ColumnMeta<>("_rowtype", DataType.StringType,subtotal -> subtotal.getType().toString()));
        //添加辅助项名称为assval
        String treeAssistAlias = (String)ThreadCache.get("_tree_assist_field");
        // One column per assist filter entry, in list order; its value is read by the same
        // position from the sample balance key's assist values, so both lists must line up.
        for(int i=0;i<assistFilterEntries.size();i++){
            AssistFilterEntry assistFilterEntry=assistFilterEntries.get(i);
            // Copy of the loop counter so each lambda captures an effectively final value and
            // keeps its own position.
            int index=i;
            // Key naming: the first entry gets no suffix and later ones get their index, so three
            // entries yield assval, assval1, assval2.
            String fieldKey = String.format("assval%s", i==0?"":i);
            // The assist named by the tree alias from ThreadCache is emitted as a string. The
            // Total row gets an empty string, a row with an assist tree category gets that
            // category's id, and any other row falls back to its raw assist value.
            if (Objects.equals(treeAssistAlias,fieldKey)){
                rowConverter.add(new ColumnMeta<>(fieldKey, DataType.StringType,subtotal -> subtotal.getType() == SubtotalType.Total?"":
                        null==subtotal.getAssistTreeCategoryVO()?subtotal.getSampleBalanceKey().getAssistValues().get(index):subtotal.getAssistTreeCategoryVO().getId()));
            }else{
                // Manual assist values are kept as strings, with an empty string on the Total row;
                // other assists are long values and the Total row gets 0.
                if (assistFilterEntry.isManualAssist()) {
                    rowConverter.add(new ColumnMeta<>(fieldKey, DataType.StringType,subtotal -> subtotal.getType() == SubtotalType.Total?"":subtotal.getSampleBalanceKey().getAssistValues().get(index)));
                } else {
                    rowConverter.add(new ColumnMeta<>(fieldKey, DataType.LongType,subtotal -> subtotal.getType() == SubtotalType.Total?Long.valueOf(0L):subtotal.getSampleBalanceKey().getAssistValues().get(index)));
                }
            }
        }
        // The Total row gets an empty account number; every other row takes the number from the
        // account index, using its sample balance key's account id.
        rowConverter.add(new ColumnMeta<>("number",DataType.StringType,subtotal -> subtotal.getType() == SubtotalType.Total?"":accountIndex.getAccountVO(subtotal.getSampleBalanceKey().getAccountId()).getNumber()));
        // Same rule for the account id: 0 on the Total row, otherwise the key's account.
        rowConverter.add(new ColumnMeta<>("account", DataType.LongType,subtotal -> subtotal.getType() == SubtotalType.Total?0L:subtotal.getSampleBalanceKey().getAccountId()));
        // With all currencies shown, only Currency, Org, MeasureUnit and ComAssist rows keep their
        // currency id, and other rows such as Total get 0. Without that option every row keeps its
        // currency id. Example: with isAllCurrency true a Total row gives 0, and with
        // isAllCurrency false the same row gives its key's currency.
        rowConverter.add(new ColumnMeta<>("currencyid", DataType.LongType, subtotal ->
                (((isShowCurrencyColumn && (SubtotalType.Currency == subtotal.getType()
                        || SubtotalType.Org == subtotal.getType()
                        || SubtotalType.MeasureUnit == subtotal.getType()
                        || SubtotalType.ComAssist==subtotal.getType()))
                || !isShowCurrencyColumn)?
                subtotal.getSampleBalanceKey().getCurrencyId():0L)));
        // Org id is filled only on Org, MeasureUnit and ComAssist rows; all others, including
        // Total, get 0.
        rowConverter.add(new ColumnMeta<>("orgid",DataType.LongType,subtotal -> subtotal.getType() == SubtotalType.Org||subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist?subtotal.getSampleBalanceKey().getOrgId():Long.valueOf(0L)));
        // A missing showTotalUnit parameter counts as false; a present value must be a Boolean or
        // the cast fails.
        boolean showTotalUnit = qParam.getCustomParam("showTotalUnit") != null && ((Boolean) qParam.getCustomParam("showTotalUnit"));
        // The aggregator exists only when quantities are shown. The qty columns treat a null
        // aggregator as approving no rows, so quantities then appear on MeasureUnit rows alone.
        AssistBalQtyAggregator aggregator = qParam.isShowQty() ? new AssistBalQtyAggregator(qParam.isShowSumQty() , showTotalUnit) : null;
        // Stays 0 unless quantities are shown and the singleMeasureUnitId parameter is set; a
        // value that is not a Long fails the cast.
        long singleMeasureUnitId = qParam.isShowQty() && qParam.getCustomParam("singleMeasureUnitId") != null ? ((Long) qParam.getCustomParam("singleMeasureUnitId")) : 0L;

        // MeasureUnit rows report their own unit; every other row reports the single unit id,
        // which is 0 when none is set.
        rowConverter.add(new ColumnMeta<>("measureunit", DataType.LongType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit){
                return subtotal.getSampleBalanceKey().getMeasureUnitId();
            }
            return singleMeasureUnitId;
        }));
        // Only MeasureUnit rows carry a unit name; all other rows get an empty string.
        rowConverter.add(new ColumnMeta<>("measureunitname", DataType.StringType,subtotal -> subtotal.getType() != SubtotalType.MeasureUnit?"":subtotal.getSampleBalanceKey().getMeasureUnitName()));
        //本位币：合计行取查询的本位币，其余行取所属组织的本位币
        boolean isHideLocalAmount=localCurrency==0L;
        // Uses the same gate as the local amount columns. When the gate holds, the Total row takes
        // the query's local currency and other rows look up their org's currency in the org
        // currency map. When it fails, localCurrency is already 0, so 0 is returned. Example:
        // local currency 0 with showOrg false gives 0 on every row, but with showOrg true an Org
        // row still gets its org's currency.
        rowConverter.add(new ColumnMeta<>("currencylocalid", DataType.LongType, subtotal -> {
            if ((qParam.isShowOrg() && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) {
                if (subtotal.getType() == SubtotalType.Total) {
                    return qParam.getCurLocal();
                }
                return qParam.getOrgCurMap().get(subtotal.getSampleBalanceKey().getOrgId());
            }
            return localCurrency;
        }));
        // Adds comassistLength columns, keyed comassist1id, comassist2id and so on, while index
        // stays zero-based, so comassist1id reads value 0.
        for(int c=0;c<comassistLength;c++){
            int index=c;
            rowConverter.add(new ColumnMeta<>(String.format("comassist%sid", c+1), DataType.LongType,subtotal -> {
                // A value is written only for non-Total rows with no nested subtotals; Total rows
                // and rows that hold nested subtotals get 0.
                if (subtotal.getType() != SubtotalType.Total && subtotal.getNestSubtotals().isEmpty()) {
                    return subtotal.getSampleBalanceKey().getComAssistVals().get(index);
                }
                return 0L;
            }));
        }
        // The Total row shows the ReportMulLang.getHeJi() label; other rows show the account name
        // fetched when the column is evaluated.
        rowConverter.add(new ColumnMeta<>("name",DataType.StringType,subtotal -> subtotal.getType() == SubtotalType.Total?ReportMulLang.getHeJi():AssistBalanceContext.getAccountVOById(subtotal.getSampleBalanceKey().getAccountId()).getName()));

        // The report currency column holds the same value on every row and exists only when report
        // currency display is on.
        if (rptCurrency.isPresent()) {
            rowConverter.add(new ColumnMeta<>("currencyrptid", DataType.LongType, x -> rptCurrency.get()));
        }
        //辅助项树
        rowConverter.add(new ColumnMeta<>("treeid", DataType.LongType, subtotal -> null==subtotal.getAssistTreeCategoryVO()?null:subtotal.getAssistTreeCategoryVO().getId()));
        // Parent tree id is null for rows without a parent point; for other rows it is the
        // parent's tree category id.
        rowConverter.add(new ColumnMeta<>("treeparent", DataType.LongType, subtotal -> {
            if (null!=subtotal.getParentPoint()){
                return subtotal.getParentPoint().getAssistTreeCategoryVO().getId();
            }
            return null;
        }));
        // Tree name, number, long number, level and leaf are null on rows without an assist tree
        // category, so rows outside the tree leave all of them empty.
        rowConverter.add(new ColumnMeta<>("treename", DataType.StringType, subtotal -> null==subtotal.getAssistTreeCategoryVO()?null:subtotal.getAssistTreeCategoryVO().getName()));
        rowConverter.add(new ColumnMeta<>("treenumber", DataType.StringType, subtotal -> null==subtotal.getAssistTreeCategoryVO()?null:subtotal.getAssistTreeCategoryVO().getNumber()));
        rowConverter.add(new ColumnMeta<>("longnumber", DataType.StringType, subtotal -> null==subtotal.getAssistTreeCategoryVO()?null:subtotal.getAssistTreeCategoryVO().getLongNumber()));
        rowConverter.add(new ColumnMeta<>("treelevel", DataType.IntegerType, subtotal -> null==subtotal.getAssistTreeCategoryVO()?null:subtotal.getAssistTreeCategoryVO().getLevel()));
        // The leaf flag is written as 1 or 0 because the column is IntegerType.
        rowConverter.add(new ColumnMeta<>("treeleaf", DataType.IntegerType, subtotal -> null==subtotal.getAssistTreeCategoryVO()?null:subtotal.getAssistTreeCategoryVO().getIsLeaf()?1:0));

        // The five blocks are appended in this order, after all descriptive columns: year begin,
        // period begin, period, year accumulated, period end. Each block adds eight columns in one
        // pattern: original, local, quantity, report, each as debit then credit.
        buildYearBegin(isHideLocalAmount,qParam.isShowOrg(), aggregator);
        buildPeriodBegin(isHideLocalAmount,qParam.isShowOrg(),   aggregator);
        buildPeriod(isHideLocalAmount,qParam.isShowOrg(),   aggregator);
        buildYearAccumulated(isHideLocalAmount,qParam.isShowOrg(),   aggregator);
        buildPeriodEnd(isHideLocalAmount,qParam.isShowOrg(),   aggregator);

    }

    /**
     * Year-begin block. Original and report amounts fall back to zero when the subtotal has no
     * such amount. Local amounts use the same gate as currencylocalid, and quantities appear only
     * on MeasureUnit rows or rows the aggregator accepts.
     */
    private void buildYearBegin(boolean isHideLocalAmount, boolean isShowOrg, AssistBalQtyAggregator aggregator){
        // An absent original-currency amount gives zero rather than null, so this column never
        // holds null for a missing amount.
        rowConverter.add(new ColumnMeta<>("yearbegindebitfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();return origin.isPresent() ? origin.get().getYearBeginDebit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("yearbegincreditfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();return origin.isPresent() ? origin.get().getYearBeginCredit() : BigDecimal.ZERO;}));
        // The local amount is kept when local currency is shown, or when org display is on and the
        // row is an Org, MeasureUnit or ComAssist row; otherwise zero. Example: local currency 0,
        // showOrg true and a Total row give zero.
        rowConverter.add(new ColumnMeta<>("yearbegindebitlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getYearBeginDebit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("yearbegincreditlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist))|| !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getYearBeginCredit() : BigDecimal.ZERO)));
        // Quantity appears on MeasureUnit rows whatever the aggregator says; other rows need a
        // non-null aggregator that approves them. An absent qty amount still yields zero.
        rowConverter.add(new ColumnMeta<>("yearbegindebitqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit || (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearBeginDebit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearBeginCredit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        // Report amounts are zero when the subtotal carries no report-currency amount, which
        // includes queries where report currency is not shown.
        rowConverter.add(new ColumnMeta<>("yearbegindebitrpt", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();return rpt.isPresent() ? rpt.get().getYearBeginDebit() :BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("yearbegincreditrpt", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();return rpt.isPresent() ? rpt.get().getYearBeginCredit() :  BigDecimal.ZERO;}));

    }
    /**
     * Period-begin block, with the same four pairs and gates as the year-begin block, reading the
     * begin debit and credit fields.
     */
    private void buildPeriodBegin(boolean isHideLocalAmount,boolean isShowOrg, AssistBalQtyAggregator aggregator) {
        rowConverter.add(new ColumnMeta<>("begindebitfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();return origin.isPresent() ? origin.get().getBeginDebit() : BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("begincreditfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();return origin.isPresent() ? origin.get().getBeginCredit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("begindebitlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getBeginDebit() :  BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("begincreditlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getBeginCredit() :  BigDecimal.ZERO)));

        // Same quantity rule as the year-begin block: MeasureUnit rows, or rows the aggregator
        // accepts.
        rowConverter.add(new ColumnMeta<>("begindebitqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getBeginDebit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("begincreditqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getBeginCredit() :  BigDecimal.ZERO;
            }
            return  BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("begindebitrpt", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();return rpt.isPresent() ? rpt.get().getBeginDebit() : BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("begincreditrpt", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();return rpt.isPresent() ? rpt.get().getBeginCredit() :  BigDecimal.ZERO;}));

    }
    /**
     * Period block, reading the plain debit and credit fields under the same original, local,
     * quantity and report gates.
     */
    private void buildPeriod(boolean isHideLocalAmount, boolean isShowOrg, AssistBalQtyAggregator aggregator) {
        rowConverter.add(new ColumnMeta<>("debitfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();return origin.isPresent() ? origin.get().getDebit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("creditfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();return origin.isPresent() ? origin.get().getCredit() : BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("debitlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getDebit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("creditlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getCredit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("debitqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getDebit() : BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("creditqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getCredit() : BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("debitrpt", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();return rpt.isPresent() ? rpt.get().getDebit() : BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("creditrpt", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();return rpt.isPresent() ? rpt.get().getCredit() :  BigDecimal.ZERO;}));
    }
    /**
     * Year-accumulated block, reading the year debit and credit fields under the same gates.
     */
    private void buildYearAccumulated(boolean isHideLocalAmount, boolean isShowOrg, AssistBalQtyAggregator aggregator) {
        rowConverter.add(new ColumnMeta<>("yeardebitfor", DataType.BigDecimalType, subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin(); return origin.isPresent() ? origin.get().getYearDebit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("yearcreditfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin(); return origin.isPresent() ? origin.get().getYearCredit() : BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("yeardebitlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getYearDebit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("yearcreditlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getYearCredit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("yeardebitqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearDebit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("yearcreditqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearCredit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("yeardebitrpt", DataType.BigDecimalType, subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt(); return rpt.isPresent() ? rpt.get().getYearDebit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("yearcreditrpt", DataType.BigDecimalType, subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt(); return rpt.isPresent() ? rpt.get().getYearCredit() : BigDecimal.ZERO;}));
    }

    /**
     * Period-end block and the last columns added, reading the end debit and credit fields under
     * the same gates.
     */
    private void buildPeriodEnd(boolean isHideLocalAmount,boolean isShowOrg, AssistBalQtyAggregator aggregator) {
        rowConverter.add(new ColumnMeta<>("enddebitfor", DataType.BigDecimalType, subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin(); return origin.isPresent() ? origin.get().getEndDebit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("endcreditfor", DataType.BigDecimalType,subtotal -> {Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin(); return origin.isPresent() ? origin.get().getEndCredit() : BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("enddebitlocal", DataType.BigDecimalType, subtotal ->
                (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                        subtotal.getAmount().getLocal().getEndDebit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("endcreditlocal", DataType.BigDecimalType, subtotal -> (
                ((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit||subtotal.getType() == SubtotalType.ComAssist)) || !isHideLocalAmount) ?
                subtotal.getAmount().getLocal().getEndCredit() : BigDecimal.ZERO)));
        rowConverter.add(new ColumnMeta<>("enddebitqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getEndDebit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("endcreditqty", DataType.BigDecimalType,subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit|| (null != aggregator && aggregator.shouldAggregateQty(subtotal))) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getEndCredit() :  BigDecimal.ZERO;
            }
            return BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("enddebitrpt", DataType.BigDecimalType, subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt(); return rpt.isPresent() ? rpt.get().getEndDebit() :  BigDecimal.ZERO;}));
        rowConverter.add(new ColumnMeta<>("endcreditrpt", DataType.BigDecimalType, subtotal -> {Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt(); return rpt.isPresent() ? rpt.get().getEndCredit() : BigDecimal.ZERO;}));
    }

    /**
     * Returns the list the constructor filled, not a copy, so a caller that changes it changes
     * this instance's columns, and repeated calls return the same list.
     */
    @Override
    @SdkDeprecated
    public List<ColumnMeta<AssistBalanceSubtotal>> build() {
        return rowConverter;
    }

}
