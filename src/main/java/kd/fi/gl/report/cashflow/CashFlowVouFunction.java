/*
 * Turns voucher entry rows into cash-flow report rows and cash-account balance rows. The
 * constructor resolves every field position once from the input row metadata, the report output
 * metadata and the account output metadata, and picks the profit cash-flow item. output is then
 * called for each entry row. It sends up to three report rows to the collector through outputData:
 * one for the main item, one for the supplementary item and one for the profit item. For cash,
 * bank or cash-equivalent accounts it also writes a row to the collector's account sum schema, so
 * the collector passed in must be a CashFlowCollector.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;

/**
 * Instances keep no per-row state, so one instance can process any number of rows once it is
 * built.
 */
public class CashFlowVouFunction implements OutPutFunction {

	private final static Log logger = LogFactory.getLog(CashFlowVouFunction.class);

	private int accountIndex;
	private int bookeddateIndex;
	private int orgIdex;
	private int debitlocalIndex;
	private int creditlocalIndex;
	private int debitoriIndex;
	private int creditoriIndex;
	/* 主要现金流量项目、辅助核算、金额（本位币）、发生额（原币） */
	private int maincfitemIndex;
	private int maincfassgrpIndex;
	private int maincfamountIndex;
	private int maincforiamountIndex;
	/* 附表现金流量项目、金额（本位币）、发生额（原币） */
	private int suppcfitemIndex;
	/* 币别索引 */
	private int currencyIndex;
	private int suppcfamountIndex;
	private int suppcforiamountIndex;

	/* 本期、本年金额（本位币、原币）字段索引 */
	private int opAmountLocalIndex;
	private int opAmountForIndex;
	private int opYearAmountLocalIndex;
	private int opYearAmountForIndex;
	/* 现金流量项目字段索引 */
	private int opCFIndex;
	private int opOrgIndex;
	private int opAssgrpIndex;

	/* 开始日期、截止日期 */
	private Date dateBegin, dateEnd;

	/**
	 * Keyed by cash-flow item id; its values give the master id that is written in place of the
	 * raw id.
	 */
	private Map<Object, TreeNode> cfItemIdMap;

	private RowMeta outPutRowMeta;

	/**
	 * Master id of the first item flagged isprefit; it stays 0 when no item is flagged, and then
	 * no profit row is produced.
	 */
	private long profitCF;

	/**
	 * When null, main-item rows pass for every assist group; otherwise only groups in this set
	 * pass.
	 */
	private Set<Long> assgrpIds;

	private int opBBeginlocalIndex;
	private int opBEndlocalIndex;
	private int opBYearlocalIndex;
	private int opBBeginforIndex;
	private int opBEndforIndex;
	private int opBYearforIndex;
	private int opBIscashIndex;
	private int opBIsbankIndex;
	private int opBIscasheqIndex;

	/**
	 * Field count of the account output row, used to size each account result array.
	 */
	private int opAccCount;

	/** 公共辅助核算字段：输入索引 -> 输出索引 **/
	private Map<Integer, Integer> comassistIndex = new HashMap<>(2);

	public CashFlowVouFunction(RowMeta inputRowMeta, CollectorParam param,
			Map<Object, TreeNode> cfItemIdMap, Set<Long> assgrpIds,
			RowMeta outPutAccountRowMeta) {
		// Field positions are looked up without failing, so a field that is absent comes back as
		// -1; the optional org and assgrp positions are checked for that before use.
		CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
		this.assgrpIds = assgrpIds;
		this.dateBegin = qpRpt.getDateBegin();
		this.dateEnd = qpRpt.getDateEnd();
		this.cfItemIdMap = cfItemIdMap;
		outPutRowMeta = param.getRowMeta();
		opAmountLocalIndex = outPutRowMeta.getFieldIndex("amount", false);
		this.opYearAmountLocalIndex = outPutRowMeta.getFieldIndex("yearamount",
				false);
		opAmountForIndex = outPutRowMeta.getFieldIndex("amountfor", false);
		opYearAmountForIndex = outPutRowMeta.getFieldIndex("yearamountfor",
				false);
		opCFIndex = outPutRowMeta.getFieldIndex("cfitem", false);
		opOrgIndex = outPutRowMeta.getFieldIndex("orgid",
				false);
		opAssgrpIndex = outPutRowMeta.getFieldIndex("assgrp", false);

		currencyIndex = inputRowMeta.getFieldIndex("currency", false);
		accountIndex = inputRowMeta.getFieldIndex("account", false);
		bookeddateIndex = inputRowMeta.getFieldIndex("bookeddate", false);
		orgIdex = inputRowMeta.getFieldIndex("org", false);

		debitoriIndex = inputRowMeta.getFieldIndex("debitori", false);
		creditoriIndex = inputRowMeta.getFieldIndex("creditori", false);
		debitlocalIndex = inputRowMeta.getFieldIndex("debitlocal", false);
		creditlocalIndex = inputRowMeta.getFieldIndex("creditlocal", false);
		maincfitemIndex = inputRowMeta.getFieldIndex("maincfitem", false);
		maincfassgrpIndex = inputRowMeta.getFieldIndex("maincfassgrp", false);
		maincfamountIndex = inputRowMeta.getFieldIndex("maincfamount", false);
		maincforiamountIndex = inputRowMeta.getFieldIndex("maincforiamt", false);
		suppcfitemIndex = inputRowMeta.getFieldIndex("suppcfitem", false);
		suppcfamountIndex = inputRowMeta.getFieldIndex("suppcfamount", false);
		suppcforiamountIndex = inputRowMeta.getFieldIndex("suppcforiamount",
				false);

		opBBeginlocalIndex = outPutAccountRowMeta.getFieldIndex("beginlocal");
		opBEndlocalIndex = outPutAccountRowMeta.getFieldIndex("endlocal");
		opBYearlocalIndex = outPutAccountRowMeta.getFieldIndex("yearlocal");
		opBBeginforIndex = outPutAccountRowMeta.getFieldIndex("beginfor");
		opBEndforIndex = outPutAccountRowMeta.getFieldIndex("endfor");
		opBYearforIndex = outPutAccountRowMeta.getFieldIndex("yearfor");
		opBIscashIndex = outPutAccountRowMeta.getFieldIndex("iscash");
		opBIsbankIndex = outPutAccountRowMeta.getFieldIndex("isbank");
		opBIscasheqIndex = outPutAccountRowMeta.getFieldIndex("iscasheq");
		opAccCount = outPutAccountRowMeta.getFieldCount();

		// Item maps are iterated in their own order, so if several items are flagged isprefit,
		// which one is chosen follows that order.
		for (TreeNode value : cfItemIdMap.values()) {
			if ((Boolean) value.getPropValue("isprefit")) {
				profitCF = value.getMasterId();
				break;
			}
		}

		// 公共辅助核算字段在输入行与输出行中的索引对应
		@SuppressWarnings("unchecked")
		List<String> commonAssists = ((CashFlowQueryParam) param.getParam())
				.getCommonAssistKeys();
		// Input positions of -1 are kept in the map and skipped at copy time, so assist keys
		// missing from the input leave their output slots null.
		for (String comassist : commonAssists) {
			comassistIndex.put(
					Integer.valueOf(inputRowMeta.getFieldIndex(comassist,
							false)),
					Integer.valueOf(outPutRowMeta.getFieldIndex(comassist,
							false)));
		}

	}

	/*
	 * 分录的主要现金流量项目与附表现金流量项目分别输出；损益类科目输出到利润现金流量项目；
	 * 现金、银行、现金等价物科目输出到账户汇总
	 */
	@Override
	public void output(Row row, ICollector collector) {
		Long maincf = row.getLong(maincfitemIndex);
		Long suppcf = row.getLong(suppcfitemIndex);
		Long org = orgIdex == -1 ? null : row.getLong(orgIdex);
		Date bookedDate = row.getDate(bookeddateIndex);
		// An item id of 0 means the entry has no main item, and nothing is emitted for it.
		if (maincf.longValue() != 0) {
			maincf = getCfItemMasterId(maincf);
			// Without an assist-group field the group is 0, so a non-null assgrpIds must contain 0
			// for these rows to pass.
			Long assgrp = maincfassgrpIndex == -1 ? Long.valueOf(0)
					: row.getLong(maincfassgrpIndex);
			if (assgrpIds == null || assgrpIds.contains(assgrp)) {
				outputData(row.getBigDecimal(maincforiamountIndex),
						row.getBigDecimal(maincfamountIndex), maincf, org,
						assgrp, bookedDate, collector, row);
			}
		}
		// Supplementary rows carry no assist group and ignore the assgrpIds filter.
		if (suppcf.longValue() != 0) {
			suppcf = getCfItemMasterId(suppcf);
			outputData(row.getBigDecimal(suppcforiamountIndex),
					row.getBigDecimal(suppcfamountIndex), suppcf, org, 0L,
					bookedDate, collector, row);
		}
		CashFlowCollector cashFlowCollector = (CashFlowCollector) collector;
		/* 科目处理 */

		Long accId = row.getLong(accountIndex);
		TreeNode accNode = (TreeNode) ((CashFlowCollector) collector)
				.getAccIdMap().get(accId);
		// Every entry account must be in the collector's account map; a missing one is logged with
		// the known keys and stops processing with a business exception.
		if (accNode == null) {
			logger.error(String.format("科目数据异常!accountId=%s,ketSet not exist=%s", accId,
					CollectionUtils.isEmpty(cashFlowCollector.getAccIdMap())
							? null
							: cashFlowCollector.getAccIdMap().keySet()));
			throw new KDBizException("accountid not exist: " + accId);
		}
		int plType = ((Integer) accNode.getPropValue("pltype"))
				.intValue();
		// Net entry amount is debit minus credit; for example, debit 100 and credit 30 give 70.
		BigDecimal entryAmountLocal = row.getBigDecimal(debitlocalIndex)
				.subtract(row.getBigDecimal(creditlocalIndex));
		BigDecimal entryAmountFor = row.getBigDecimal(debitoriIndex)
				.subtract(row.getBigDecimal(creditoriIndex));
		// Any non-zero pltype counts as a profit-and-loss account. outputData negates the negated
		// amount, so the profit row keeps the entry's sign: credit 50 yields -50.
		if (plType != 0 && profitCF != 0) {
			outputData(entryAmountFor.negate(), entryAmountLocal.negate(),
					profitCF, org, 0L, bookedDate, collector, row);
		}

		boolean isCash = ((Boolean) accNode.getPropValue("iscash"))
				.booleanValue();
		boolean isBank = ((Boolean) accNode.getPropValue("isbank"))
				.booleanValue();
		boolean isCashEq = ((Boolean) accNode.getPropValue("iscasheq"))
				.booleanValue();
		// Only cash, bank or cash-equivalent accounts go on to the account summary.
		if (!isCash && !isBank && !isCashEq) {
			return;
		}
		SumSchema accountSumSchema = cashFlowCollector.getAccountSumSchema();
		Object[] accResult = new Object[opAccCount];
		// Cash value is the negated net amount, so the debit 100, credit 30 entry gives -70.
		BigDecimal cashValueLocal = entryAmountLocal.negate();
		BigDecimal cashValueFor = entryAmountFor.negate();
		accResult[opBIscashIndex] = Boolean.valueOf(isCash);
		accResult[opBIsbankIndex] = Boolean.valueOf(isBank);
		accResult[opBIscasheqIndex] = Boolean.valueOf(isCashEq);
		for (Map.Entry<Integer, Integer> entry : comassistIndex
				.entrySet()) {
			int inIndex = entry.getKey();
			if (inIndex != -1) {
				accResult[entry.getValue()] = row
						.get(inIndex);
			}
		}
		// Entries before the start date fill only the begin columns, with the net amount negated
		// back; the -70 cash value is stored as 70 in beginlocal.
		if (bookedDate.compareTo(dateBegin) < 0) {
			accResult[opBBeginlocalIndex] = cashValueLocal.negate();
			accResult[opBEndlocalIndex] = BigDecimal.ZERO;
			accResult[opBYearlocalIndex] = BigDecimal.ZERO;
			accResult[opBBeginforIndex] = cashValueFor.negate();
			accResult[opBEndforIndex] = BigDecimal.ZERO;
			accResult[opBYearforIndex] = BigDecimal.ZERO;
			accountSumSchema.getLeafDataSchema().outPutData(accResult);
		} else if (bookedDate.compareTo(dateEnd) > 0) {
			// Entries after the end date put the cash value into both the end and the year
			// columns.
			accResult[opBBeginlocalIndex] = BigDecimal.ZERO;
			accResult[opBEndlocalIndex] = cashValueLocal;
			accResult[opBYearlocalIndex] = cashValueLocal;
			accResult[opBBeginforIndex] = BigDecimal.ZERO;
			accResult[opBEndforIndex] = cashValueFor;
			accResult[opBYearforIndex] = cashValueFor;
			accountSumSchema.getLeafDataSchema().outPutData(accResult);
		}
	}

	/**
	 * The master id of a cash-flow item; ids missing from the preloaded map fall back to a single
	 * load through CashFlowItemHelper.
	 */
	private Long getCfItemMasterId(Long cfItem) {
		TreeNode treeNode = cfItemIdMap.get(cfItem);
		return treeNode != null ? treeNode.getMasterId()
				: CashFlowItemHelper.loadSingle(cfItem).getMasterId();
	}

	/**
	 * Builds one report row for a cash-flow item. Amounts are negated before they are stored, and
	 * the period is chosen by comparing the booked date with the query dates.
	 */
	private void outputData(BigDecimal oriAmount, BigDecimal localAmount,
			Long cfItem, Long org, Long assgrp, Date bookedDate,
			ICollector collector, Row row) {
		Object[] result = new Object[outPutRowMeta.getFieldCount()];
		result[opCFIndex] = cfItem;
		if (opOrgIndex != -1)
			result[opOrgIndex] = org;
		if (opAssgrpIndex != -1)
			result[opAssgrpIndex] = assgrp;

		// Before the start date only the period amount is filled and the year amount is zero;
		// after the end date both columns get the negated amount.
		if (bookedDate.compareTo(dateBegin) < 0) {
			result[opAmountLocalIndex] = localAmount.negate();
			result[opYearAmountLocalIndex] = BigDecimal.ZERO;
			result[opAmountForIndex] = oriAmount.negate();
			result[opYearAmountForIndex] = BigDecimal.ZERO;
		} else if (bookedDate.compareTo(dateEnd) > 0) {
			result[opAmountLocalIndex] = localAmount.negate();
			result[opYearAmountLocalIndex] = localAmount.negate();
			result[opAmountForIndex] = oriAmount.negate();
			result[opYearAmountForIndex] = oriAmount.negate();
		}
		// Common assist values are copied from the input row so that report rows can be grouped by
		// them.
		for (Map.Entry<Integer, Integer> entry : comassistIndex
				.entrySet()) {
			int inIndex = entry.getKey();
			if (inIndex != -1) {
				result[entry.getValue()] = row
						.get(inIndex);
			}
		}
		// The result array is sized to the full output row; slots not set here are left null for
		// the collector.
		collector.collect(result);
	}
}
