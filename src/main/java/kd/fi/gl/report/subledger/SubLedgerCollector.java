/*
 * Turns the sub-ledger's query rows into one sorted DataSet that holds opening rows (row type
 * "1"), detail rows, daily totals (type "3"), period subtotals (type "4") and year totals (type
 * "5"). initBeginValue must run first: it loads opening balances and builds the period tree that
 * collect walks to roll each row into its period and every later period of the range. The
 * selectors' OutPutFunctions then call collect row by row. finish drains those selectors and
 * splits rows across counter-accounts when counter-accounts are shown. It then sorts everything
 * and fills running end balances per group in a single pass.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class SubLedgerCollector implements ICollector {
	private static final Log logger = LogFactory.getLog(SubLedgerCollector.class);
	/**
	 * Holds every output row in the order it is added: detail rows, split counter-account rows,
	 * and in createDataSet the opening, daily, period and year rows. The sort and the
	 * running-balance pass both work on this list.
	 */
	private List<Object[]> leafDataList;
	private SubLedgerReportQuery reportQuery;
	private SubLedgerOutPutIndex opIndex;
	private List<ISelector> selectors;
	private QueryParamRpt qpRpt;
	/**
	 * Keyed by period plus group columns; built in initBeginValue, so collect fails with a null
	 * map unless that method has already run.
	 */
	private Map<GroupKey, TreeNode> periodTreeMap;
	private DateFormat dFormat;
	/**
	 * Goes into the book-date-string column of period and year subtotal rows; as a String it
	 * compares greater than any value that begins with a digit.
	 */
	private static final String DATE_STR = "z";
	
	/**
	 * Caps how many in-range detail rows go into leafDataList; rows past the cap still feed the
	 * daily, period and year totals. The default is 101000 when the parameter is not set.
	 */
	private int voucherLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.subledger.voucherlimit", 101000);
	/**
	 * Counts only rows inside the date range (needSumDaily true); it is never reset, so the cap
	 * covers the collector's whole lifetime.
	 */
	private int voucherCurIndex = 0;
	/**
	 * Voucher id to the detail rows of the current counter-account batch; it is flushed through
	 * _handleOpAccount once it holds more than 1000 vouchers, and again in finish.
	 */
	private Map<Long, VoucherEntity> vouMap = new HashMap<Long, VoucherEntity>();
	/**
	 * Holds the same rows as vouMap in arrival order, so a large voucher can be passed through
	 * unchanged.
	 */
	private final List<Object[]> curOpAccountBatch = new ArrayList<>(1000);
	
	/**
	 * Amount precision per currency id, read from bd_currency; at most 10 currencies are kept, and
	 * copyValueByRate uses it to round scaled amounts.
	 */
	private final LoadingCache<Long, Integer> scaleCache = CacheBuilder
			.newBuilder()
			.maximumSize(10L)
			.build(CacheLoader.from(currencyId -> BusinessDataServiceHelper
					.loadSingleFromCache(currencyId, "bd_currency",
							"amtprecision").getInt("amtprecision")));
	
	/**
	 * The cast means any IReportQuery that is not a SubLedgerReportQuery throws ClassCastException
	 * here; the output index and query parameters are cached once for all later methods.
	 */
	public SubLedgerCollector(IReportQuery reportQuery) {
		this.reportQuery = (SubLedgerReportQuery) reportQuery;
		selectors = new ArrayList<ISelector>();
		leafDataList = new ArrayList<Object[]>();
		opIndex = this.reportQuery.getOutPutIndex();
		qpRpt = this.reportQuery.getQueryParam();
		dFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	@Override
	public void collect(Object[] data) {
		// A search type of 2 means a query by date: rows dated before the start date go only into
		// the opening balance, and rows after the end date are dropped.
		int searchType = this.qpRpt.getSearchType();
		boolean needSumDaily = true;
		//如果是按日期查询, 则将开始日期之前查询的账变量加入到期初值中. 并且后续的数据不在加入到明细账中
		if (searchType == 2) {
			Date bookedate = (Date) data[opIndex.getBookDateIndex()];
			try {
				// Formatting and re-parsing with yyyy-MM-dd drops the time part, so a row booked
				// on the start date at 15:00 is not counted as before it.
				bookedate = dFormat.parse(dFormat.format(bookedate));
			} catch (ParseException e) {
				data[opIndex.getBookDateIndex()] = null;
			}
			
			Date startDate = qpRpt.getStartDate();
			Date endDate = qpRpt.getEndDate();

			// 如果查询的是日期, 则开始日期至结束日期之间的数据
			if (bookedate.before(startDate)) {
				// 将开始日期之前的数据归集至期初
				Object[] beginData = copyData(data);
				int[] debIndex = opIndex.getDebitIndexes();
				for (int i : debIndex) {
					beginData[i] = new BigDecimal(0);
				}
				int[] creIndex = opIndex.getCreditIndexes();
				for (int i : creIndex) {
					beginData[i] = new BigDecimal(0);
				}
				beginData[opIndex.getPeriodIndex()] = 0L;
				beginData[opIndex.getRowTypeIndex()] = "1";
				beginData[opIndex.getRowIndex()] = "1";
				beginData[opIndex.getBookDateStrIndex()] = "";
				this.reportQuery.getBeginPeriodSchema().outPutData(beginData);
				// Marks the row as outside the shown range, so it skips the detail list and daily
				// totals, and its period and year copies have their debit and credit amounts
				// cleared.
				needSumDaily = false;
			}else if(bookedate.after(endDate)) {
				return;
			}
		}
		
		// Always true in this method, so the year-total clearing in outPutYearData depends here
		// only on needSumDaily.
		boolean isSumYear = true;
		if(needSumDaily) {
			voucherCurIndex++;
		}
		// With 101000 as the limit, row 101001 and later are counted but not kept as detail rows.
		if(voucherCurIndex <= voucherLimit && needSumDaily) {
			// In counter-account mode the row is parked in the batch instead of the detail list;
			// it reaches leafDataList only after the split in _handleOpAccount.
			if (qpRpt.isShowOpAccount()) {
				handleOpAccount(data);
			} else {
				leafDataList.add(data);
			}
		}

		if(qpRpt.isShowDailySum() && needSumDaily) {//按日期汇总就需要做日合计
			//collect to daily
			Object[] dailyData = copyData(data);
		    //处理日汇总的类型标志
			dailyData[opIndex.getRowTypeIndex()] = "3";
			dailyData[opIndex.getRowIndex()] = "2";
			
			String dateStr = (String) dailyData[opIndex.getBookDateStrIndex()];
			try {
				Date parse = dFormat.parse(dateStr);
				dailyData[opIndex.getBookDateIndex()] = parse;
			} catch (ParseException e) {
				dailyData[opIndex.getBookDateIndex()] = null;
			}
			
			this.reportQuery.getDailySchema().outPutData(dailyData);			
		}
		
		//collect to Period期间合计
		outPutPeriodData(data, (Long) data[opIndex.getPeriodIndex()], needSumDaily);
		//collect to year年度合计
		outPutYearData(data, (Long) data[opIndex.getPeriodIndex()], needSumDaily, isSumYear);	
	}

	/**
	 * A flush happens only when the map already holds more than 1000 vouchers and a new voucher id
	 * arrives. Rows for a voucher already in the map therefore stay in the current batch; the new
	 * row opens the next batch after the flush.
	 */
	private void handleOpAccount(Object[] data) {
		long vouId = (Long) data[opIndex.getVouIdIndex()];
		if (vouMap.size() > 1000 && !vouMap.containsKey(vouId)) {
			_handleOpAccount(vouMap, curOpAccountBatch);
			vouMap.clear();
			curOpAccountBatch.clear();
			collectEntry(data);
		} else {
			collectEntry(data);
		}
	}

	private void collectEntry(Object[] data) {
		long vouId = (Long) data[opIndex.getVouIdIndex()];
		long accId = (long) data[opIndex.getAccountIndex()];
		int seq = (int) data[opIndex.getAccountSeqIndex()];
		// Entries are tied to their voucher by sequence and account id, the same pair
		// VoucherEntry.equals uses to find them again in the full voucher.
		vouMap.computeIfAbsent(vouId, k -> new VoucherEntity(vouId)).add(seq, accId, data);
		curOpAccountBatch.add(data);
	}

	private void _handleOpAccount(Map<Long, VoucherEntity> vouMap, List<Object[]> curOpAccountBatch) {
		Map<Long, VoucherEntity> vouAllMap = new HashMap<>();
		Set<Long> vouIds = vouMap.keySet();
		// When the batch counts as large, the rows are passed through unsplit, without
		// counter-account columns being filled.
		if (OpAccountUtil.checkIsLargeVoucher(new ArrayList<>(vouIds))) {
			leafDataList.addAll(curOpAccountBatch);
			return;
		}
		
		QFilter[] filter = new QFilter[] {new QFilter("id", "in", vouIds)};
		Table<Long, Integer, Long> accountIDTable = HashBasedTable.create();
		// Reads every entry of the batch's vouchers; the fields are read by position, so index 7
		// is the entry account and index 8 is the org passed with the master id to the
		// account-level transfer.
		try (DataSet vouSet = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), "gl_voucher",
				MulCurReportUtil.replaceVchLocalAmountFields(
						"id,entries.account.masterid,entries.seq,entries.assgrp,entries.entrydc,entries.debitlocal,entries.creditlocal,entries.account"
								+ ", org",
						this.qpRpt.getLocaleCurType()),
				filter, null)) {
			for (Row row : vouSet) {
				Long vouId = row.getLong(0);
				Long accMid = reportQuery.getAccountLevelTransfer().transfer(row.getLong(8), row.getLong(1));
				Integer seq = row.getInteger(2);
				Long assgrpId = row.getLong(3);
				String dc = row.getString(4);
				// The net local amount (debit minus credit) is the signed value that
				// getOpAccountList uses to tell debit entries (zero or more) from credit entries.
				BigDecimal value = row.getBigDecimal(5).subtract(row.getBigDecimal(6));
				Long accountID = row.getLong(7);
				accountIDTable.put(vouId, seq, accountID);
				vouAllMap.computeIfAbsent(vouId, k -> new VoucherEntity(vouId)).add(seq, accMid, assgrpId, dc, value);
			}
		}
		for (Map.Entry<Long, VoucherEntity> mapEntry : vouMap.entrySet()) {
			VoucherEntity voucherEntityAll = vouAllMap.get(mapEntry.getKey());
			// Each source row yields one copy per matched counter-entry; a source row with no
			// matches is not added to leafDataList at all.
			for (VoucherEntry entry : mapEntry.getValue().getSourceEntryList()) {
				// Rounded amounts given to earlier counter-entries add up here, so the last one
				// takes the remainder; the same array is passed to both the debit and the credit
				// call.
				BigDecimal[] sum = new BigDecimal[this.opIndex.getDebitIndexes().length];
				for (int i = 0; i < sum.length; i++) {
					sum[i] = BigDecimal.ZERO;
				}
				Object[] data = entry.data;
				List<VoucherEntry> opList = voucherEntityAll.getOpAccountList(entry);

				for (int jj = 0; jj < opList.size(); jj++) {
					VoucherEntry opEntry = opList.get(jj);
					Object[] copy = copyData(data);
					copy[opIndex.getAccountSeqIndex()] = opEntry.getSeq();
					copy[opIndex.getOpAccountIndex()] = accountIDTable.get(opEntry.getVid(), opEntry.getSeq());
					copy[opIndex.getOpAssgrpIndex()] = opEntry.getAssgrpId();
					int[] opIndexDebitIndexes = opIndex.getDebitIndexes();
					int[] opIndexCreditIndexes = opIndex.getCreditIndexes();
					// More than one debit column means more currency columns exist next to the
					// local one, and these are scaled by the ratio of the counter amount to the
					// row's local amount.
					if (opIndexDebitIndexes.length >= 2) {
						copyValueByRate(jj == opList.size() - 1, sum, opEntry.getOpDebitLocal(), copy, opIndexDebitIndexes);
						copyValueByRate(jj == opList.size() - 1, sum, opEntry.getOpCreditLocal(), copy, opIndexCreditIndexes);
						long curLocal = this.reportQuery.getQueryParam().getCurLocal();
						int curOriIdx = opIndex.getCurrencyIndex();
						// When the row's currency is the local currency, the original-currency
						// debit and credit are set to the counter local amounts so both columns
						// agree.
						if (curLocal != 0 && curOriIdx >= 0 && (long) copy[curOriIdx] == curLocal) {
							int debitForIdx = opIndex.getRowMeta().getFieldIndex("debitfor", false);
							int creditForIdx = opIndex.getRowMeta().getFieldIndex("creditfor", false);
							copy[debitForIdx] = opEntry.getOpDebitLocal();
							copy[creditForIdx] = opEntry.getOpCreditLocal();
						}
					}

					// The first debit and credit columns always get the counter-entry's allocated
					// local amounts, whatever the scaling above wrote.
					copy[opIndexDebitIndexes[0]] = opEntry.getOpDebitLocal();
					copy[opIndexCreditIndexes[0]] = opEntry.getOpCreditLocal();

					int[] opEndIndexes = opIndex.getEndIndexesArr();

					// Each end column is recomputed as its debit minus its credit, so the split
					// row's balance reflects only its allocated share.
					for (int i = 0; i < opEndIndexes.length; i++) {
						copy[opEndIndexes[i]] = RptUtil.subtract(copy[opIndexDebitIndexes[i]],
								copy[opIndexCreditIndexes[i]]);
					}
					leafDataList.add(copy);
				}
			}
		}
	}

	private void copyValueByRate(boolean isLast, BigDecimal[] sum, BigDecimal opLocal, Object[] copy,
			int[] opIndexDebitIndexes) {
		// Currency precision comes from the row's currency when a currency column exists;
		// otherwise two decimals are used.
		int scale = opIndex.getCurrencyIndex() > 0
				? scaleCache.getUnchecked((long) copy[opIndex.getCurrencyIndex()])
				: 2;
		BigDecimal local = (BigDecimal) copy[opIndexDebitIndexes[0]];
		// The ratio is opLocal / local with 10 digits, rounded toward positive infinity; a zero
		// local amount gives no ratio, and every other column is then set to zero.
		BigDecimal rate = local.compareTo(BigDecimal.ZERO) == 0 ? null
				: opLocal.divide(local, 10, BigDecimal.ROUND_CEILING);
		for (int i = 1; i < opIndexDebitIndexes.length; i++) {
			// Example: local 100, split into 30 and 70, with another column at 33.33 and scale 2.
			// The first split gets 33.33 × 0.3 = 9.999, rounded to 10.00; the last gets 33.33 −
			// 10.00 = 23.33, so the parts add up to the original.
			if (isLast) {
				copy[opIndexDebitIndexes[i]] = rate == null ? BigDecimal.ZERO
						: ((BigDecimal) copy[opIndexDebitIndexes[i]]).subtract(sum[i]);
			} else {
				copy[opIndexDebitIndexes[i]] = rate == null ? BigDecimal.ZERO
						: ((BigDecimal) copy[opIndexDebitIndexes[i]]).multiply(rate)
								.setScale(scale, RoundingMode.HALF_UP);
				sum[i] = sum[i].add((BigDecimal) copy[opIndexDebitIndexes[i]]);
			}
		}
	}

	/**
	 * 输出期间小计数据
	 */
	private void outPutPeriodData(Object[] data, long period, boolean needSumDaily) {
		// The lookup key is the period plus the group columns; when no tree node matches, the
		// roll-up stops there.
		GroupKey groupKey = getPeriodGroupKey(period, data);
		TreeNode node = periodTreeMap.get(groupKey);
		if (node != null) {
			Object[] copy = copyData(data);
			copy[opIndex.getPeriodIndex()] = period;
			
			//处理期间小计的类型标志
			copy[opIndex.getRowTypeIndex()] = "4";
			copy[opIndex.getRowIndex()] = "4";
			
			// Subtotal rows carry the fixed date string instead of a real date.
			copy[opIndex.getBookDateStrIndex()] = DATE_STR;
			//如果不需要统计日合计则清空时间维度的借方金额和贷方金额
			if(!needSumDaily) {
				clearDcAmount(copy);
			}
			
			// On the first call this is the row's own period, so its amounts are kept. The
			// recursive call passes the copy, whose period is the current one; because that
			// differs from the parent period, every later period gets cleared debits and credits
			// and keeps only the end balances.
			long ipPeriod = (Long) data[opIndex.getPeriodIndex()];
			//如果期间变化了, 则清空期间的金额, 包含期初
			if(ipPeriod != period) {
				clearPeriodValue(copy);
			}
			
			this.reportQuery.getPeriodSchema().outPutData(copy);
			// The copy passed upward has its count set to zero, so only the row's own period
			// counts it.
			copy[this.reportQuery.getOutPutIndex().getCountIndex()] = 0;
			outPutPeriodData(copy, node.getParentId(), needSumDaily);
		}
	}
	
	/**
	 * 输出年度小计数据
	 */
	private void outPutYearData(Object[] data, long period, boolean needSumDaily, boolean isSumYear) {
		// Follows the same tree as the period roll-up, but the recursive call passes the original
		// row, so clearing depends on the row's own period.
		GroupKey groupKey = getPeriodGroupKey(period, data);
		TreeNode node = periodTreeMap.get(groupKey);
		if (node != null) {
			Object[] copy = copyData(data);
			copy[opIndex.getPeriodIndex()] = period;
			
			//处理年度小计的类型标志
			copy[opIndex.getRowTypeIndex()] = "5";
			copy[opIndex.getRowIndex()] = "5";
			
 			copy[opIndex.getBookDateStrIndex()] = DATE_STR;
			//如果不需要统计日合计或不统计年合计则清空时间维度的借方金额和贷方金额
 			if(!needSumDaily || !isSumYear) {
				clearDcAmount(copy);
			}
			
			long ipPeriod = (Long) data[opIndex.getPeriodIndex()];
			// Dividing by GLUtil.YEAR_PERIOD_L compares years; a later period of the same year
			// keeps the row's amounts in its year total, while a period of another year gets only
			// the balance.
			if(ipPeriod/GLUtil.YEAR_PERIOD_L != period/GLUtil.YEAR_PERIOD_L) {
				clearPeriodValue(copy);
			}
			this.reportQuery.getYearSchema().outPutData(copy);
			copy[this.reportQuery.getOutPutIndex().getCountIndex()] = 0;
			outPutYearData(data, node.getParentId(), needSumDaily, isSumYear);
		}
	}

	private void clearPeriodValue(Object[] copy) {
		clearDcAmount(copy);
	}
	
	/**
	 * 清空时间维度的借方金额和贷方金额
	 */
	private void clearDcAmount(Object[] copy) {
		// Clears only debit, credit and report-currency debit/credit columns; end-balance columns
		// stay, so balances still carry forward.
		int[] opIndexDebitIndexes = this.opIndex.getDebitIndexes();
		for (int i = 0; i < opIndexDebitIndexes.length; i++) {
			copy[opIndexDebitIndexes[i]] = BigDecimal.ZERO;
		}
		int[] creditIndexes = this.opIndex.getCreditIndexes();
		for (int i = 0; i < creditIndexes.length; i++) {
			copy[creditIndexes[i]] = BigDecimal.ZERO;
		}
		for (int rptIndex : opIndex.getRptDebitCreditIndexes()) {
			copy[rptIndex] = BigDecimal.ZERO;
		}
	}

	/**
	 * A shallow copy: the new array shares its element objects with the source, which is harmless
	 * here because each column is replaced rather than changed in place.
	 */
	private Object[] copyData(Object[] data) {
		Object[] result = new Object[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		return result;
	}

	@Override
	public void addSelector(ISelector selector) {
		this.selectors.add(selector);
	}

	@Override
	public DataSet finish() {
		// The steps must run in this order: selectors feed collect, the last partial
		// counter-account batch is flushed, and only then are rows merged and sorted.
		startQuery();
		if (this.qpRpt.isShowOpAccount()) {
			_handleOpAccount(vouMap, curOpAccountBatch);
			vouMap.clear();
			curOpAccountBatch.clear();
		}
		return createDataSet();
	}

	private DataSet createDataSet() {
		long tick = System.currentTimeMillis();
		// Opening, period and year rows are read from the schemas only now, after all rows have
		// been collected.
		Collection<Object[]> beginDataList = this.reportQuery.getBeginPeriodSchema().getData().values();
		Collection<Object[]> periodList = this.reportQuery.getPeriodSchema().getData().values();
		Collection<Object[]> yearList = this.reportQuery.getYearSchema().getData().values();

		logger.info("report_query begin query : beginDataList size:"+beginDataList.size());
		leafDataList.addAll(beginDataList);
		if (this.qpRpt.isShowDailySum()) {
			leafDataList.addAll(this.reportQuery.getDailySchema().getData().values());
		}
		
		// 分录的查询
		String dc = this.reportQuery.getSelObj() == null ? "0" : this.reportQuery.getSelObj().getString("dc");

		leafDataList.addAll(periodList);
		leafDataList.addAll(yearList);

		// 排序
		List<String> orderIndexes = opIndex.getOrderIndexes();
		boolean isExportAll = this.qpRpt.isExportAll();
		logger.info("report_query leafDataList size: " + leafDataList.size() + ", cost："
				+ (System.currentTimeMillis() - tick));
		long sortTick = System.currentTimeMillis();
		Set<Long> acctSet = new HashSet<>();
		int accountIndex = this.opIndex.getAccountIndex();
		LoadingCache<Long, String> acctNumCache = CacheBuilder.newBuilder()
			.build(CacheLoader.from(mid -> Optional
					.ofNullable(BusinessDataServiceHelper.loadSingleFromCache(mid, "bd_accountview", "number"))
					.map(dyo -> dyo.getString("number"))
					.orElse("")));
		// Each order entry has the form "index|type", for example "5|-1", which sorts column 5 in
		// descending order.
		List<Tuple<Integer, String>> indexAndSortTypes = orderIndexes.stream()
			.map(idx -> {
				String[] parts = idx.split("\\|");
				int index = Integer.parseInt(parts[0]);
				return new Tuple<>(index, parts[1]);
			})
			.collect(Collectors.toList());
		leafDataList.sort((a, b) -> {
			for (Tuple<Integer, String> indexAndSortType : indexAndSortTypes) {
				String sort = indexAndSortType.item2;
				int index = indexAndSortType.item1;
				Object obj1 = a[index];
				Object obj2 = b[index];
				int compare = 0;
				// When exporting everything, the account column is compared by account number
				// looked up from the master id, with an empty string if none is found; the ids
				// seen are collected for the log.
				if (isExportAll && index == accountIndex) {
					long mid1 = (long) obj1;
					long mid2 = (long) obj2;
					acctSet.add(mid1);
					acctSet.add(mid2);
					String accNum1 = acctNumCache.getUnchecked(mid1);
					String accNum2 = acctNumCache.getUnchecked(mid2);
					compare = accNum1.compareTo(accNum2);
				} else {
					// Nulls sort after non-null values; types other than those listed compare
					// equal and are only logged.
					if (obj1 == null && obj2 == null) {
						compare = 0;
					} else if (obj1 == null) {
						compare = 1;
					} else if (obj2 == null) {
						compare = -1;
					} else if (obj1 instanceof Long) {
						compare = Long.compare((Long) obj1, (Long) obj2);
					} else if (obj1 instanceof Integer) {
						compare = Integer.compare((Integer) obj1, (Integer) obj2);
					} else if (obj1 instanceof String) {
						compare = ((String) obj1).compareTo((String) obj2);
					} else if (obj1 instanceof Date) {
						compare = ((Date) obj1).compareTo((Date) obj2);
					} else if (obj1 instanceof Timestamp) {
						compare = ((Timestamp) obj1).compareTo((Timestamp) obj2);
					} else {
						compare = 0;
						logger.info("undeal type :index-> " + index + ", obj1->" + obj1.getClass() + ",obj2->" + obj2.getClass());
					}
				}

				if (compare != 0) {
					// "1" means ascending and "-1" descending; "dc" is descending only when the
					// selected dc is "1". On a tie, the next order column is tried.
					if ("1".equals(sort)) {
						return compare;
					} else if ("-1".equals(sort)) {
						return -compare;
					} else if ("dc".equals(sort)) {
						if ("1".equals(dc)) {
							return -compare;
						} else {
							return compare;
						}
					}
				}

			}
			return 0;
		});
		logger.info("明细分类账科目MasterId集合："+acctSet.toString());
		logger.info("report_query sort leafDataList, cost："
				+ (System.currentTimeMillis() - sortTick));

		int[] endIndexes = opIndex.getEndIndexesArr();
		// Running end balance per group (without period), seeded from the opening rows; it is
		// carried across all periods in sorted order.
		Map<GroupKey, Object[]> sumMap = new HashMap<GroupKey, Object[]>(64);

		// 获取期初信息
		for (Object[] obj : beginDataList) {
			sumMap.put(getGroupKey(obj), getEndValues(obj));
		}

		long loopTick = System.currentTimeMillis();
		for (int i = 0; i < leafDataList.size(); i++) {
			Object[] data = leafDataList.get(i);
			String rowType = (String) data[opIndex.getRowTypeIndex()];
			// Rows of type "2" add their own end values to the group's running total and take the
			// new total as their end balance. Example: opening 100, then rows with 30 and −10,
			// give 130 and 120.
			if ("2".equals(rowType)) { // 2:按日期汇总；
				if (sumMap.isEmpty()) {
					continue;
				}
				GroupKey groupKey = getGroupKey(data);

				BigDecimal[] endValues = getEndValues(data);
				Object[] oldEndValues = sumMap.get(groupKey);
				// A group with no opening row has no running total, so its rows keep their own end
				// values.
				if (!Objects.nonNull(oldEndValues)) {
					continue;
				}
				for (int j = 0; j < endIndexes.length; j++) {
					oldEndValues[j] = RptUtil.sum(endValues[j], oldEndValues[j]);
					data[endIndexes[j]] = oldEndValues[j];

				}

				// The report-currency balance sits in the last slot of the running array, set up
				// by getEndValues.
				if (this.qpRpt.isShowRpt()) {
					int rptValueIndex = oldEndValues.length - 1;
					oldEndValues[rptValueIndex] = RptUtil.sum(endValues[rptValueIndex], oldEndValues[rptValueIndex]);
					data[this.opIndex.getEndRptIndex()] = oldEndValues[oldEndValues.length - 1];
				}

			} else if ("3".equals(rowType)) {// 3::日小计
				// A daily total takes the running balance of the row just before it, which relies
				// on the sort placing it right after that day's rows.
				Object[] preData = leafDataList.get(i - 1);
				for (int endIndex : endIndexes) {
					data[endIndex] = preData[endIndex];
				}

				if (this.qpRpt.isShowRpt()) {
					data[this.opIndex.getEndRptIndex()] = preData[this.opIndex.getEndRptIndex()];
				}

			}
		}

		logger.info("report_query loop leaf data list cost:" + (System.currentTimeMillis() - loopTick) + ", size:" + leafDataList.size());
		RowMeta rowMeta = reportQuery.getRowMeta();
		logger.info("report_query build result dataset with size: " + leafDataList.size());
		DataSet finish = Algo.create(this.getClass().getName()).createDataSet(leafDataList.iterator(), rowMeta);
		int curIndex = rowMeta.getFieldIndex("currency", false);
		// When the row layout has no currency column, one is added from the query parameters; for
		// base currency type the local currency is used.
		if (curIndex == -1) {
			if (this.qpRpt.getCurType() == CurType.BASE) {
				this.qpRpt.setCurrency(this.qpRpt.getCurLocal());
			}
			finish = this.qpRpt.addCurOri(finish);
		}

		finish = this.qpRpt.addCurLocal("org", finish);

		if (this.qpRpt.isShowRpt()) {
			// Adds the report currency id as a constant field on every row.
			finish = finish.addField("" + this.qpRpt.getCurRpt(), "currencyrptid");
		}

		return finish;
	}

	/**
	 * The result has one slot per end column, plus a last slot for the report-currency end balance
	 * when report currency is shown.
	 */
	private BigDecimal[] getEndValues(Object[] obj) {
		int[] endIndexes = opIndex.getEndIndexesArr();
		BigDecimal[] result;
		if (qpRpt.isShowRpt()) {
			result = new BigDecimal[endIndexes.length + 1];
			for (int i = 0; i < result.length - 1; i++) {
				result[i] = (BigDecimal) obj[endIndexes[i]];
			}
			result[result.length - 1] = (BigDecimal) obj[opIndex.getEndRptIndex()];
		} else {
			result = new BigDecimal[endIndexes.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = (BigDecimal) obj[endIndexes[i]];
			}
		}
		return result;
	}

	/**
	 * Each selector's rows go through its own OutPutFunction, which calls back into this
	 * collector; the DataSet is closed even if an output call fails.
	 */
	private void startQuery() {
		DataSet dataSet;
		for (ISelector selector : this.selectors) {
			OutPutFunction outPutFunction = selector.getOutPutFunction();
			int cnt = 0;
			long tick = System.currentTimeMillis();
			dataSet = selector.getDataSet(null);
			try {
				for (Row row : dataSet) {
					cnt++;
					outPutFunction.output(row, this);
				}
				logger.info("report_query_ISelector "+selector.getClass().getName()+" read rows count:" + cnt +", cost:" + (System.currentTimeMillis() - tick));
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}
	}

	/**
	 * 加载损益类账户期间数据
	 */
	public void initPlValue(SubLedgerPLVouSelector plVouSelector) {
		// Rows from the profit-and-loss selector go through its OutPutFunction, which calls back
		// into this collector, for example into collectPLVoucher.
		OutPutFunction outPutFunction = plVouSelector.getOutPutFunction();

		DataSet dataSet = plVouSelector.getDataSet(null);
		try {
			for (Row row : dataSet) {
				outPutFunction.output(row, this);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}
	

	/**
	 * 填充损益类凭证数据
	 */
	public void collectPLVoucher(Object[] data) {
		//将"期初"和"年合计"的数据做成相反数正常展示
		long startPeriod = this.qpRpt.getStartPeriod();
		long endPeriod = this.qpRpt.getEndPeriod();
		List<Long> periodIds = GLUtil.getPeriodIds(startPeriod, endPeriod);

		int index = 0;
		// Multiplying by −1 flips the sign of the P&L amounts so they show as the code's comment
		// intends.
		BigDecimal flag = new BigDecimal(-1);

		long dataYear = GLUtil.getYear((long) data[opIndex.getPeriodIndex()]);
		// Starts at index, which is always 0 here, so every period of the range gets a year row
		// and a period row.
		for (int i = index; i < periodIds.size(); i++) {
			Long periodId = periodIds.get(i);
			
			long periodYear = GLUtil.getYear(periodId);
			int[] debIndexs = opIndex.getDebitIndexes();
			int[] creIndexs = opIndex.getCreditIndexes();
			int[] endIndexs = opIndex.getEndIndexesArr();
			Object[] yearData = copyData(data);
			//如果为当年数据, 年累计填充凭证的原币金额, 否则年累计填充0 
			if(periodYear == dataYear) {
				for (int debIndex : debIndexs) {
					yearData[debIndex] = flag.multiply((BigDecimal) yearData[debIndex]);
				}
				for (int creIndex : creIndexs) {
					yearData[creIndex] = flag.multiply((BigDecimal) yearData[creIndex]);
				}
			}else {
				for (int debIndex : debIndexs) {
					yearData[debIndex] = BigDecimal.ZERO;
				}
				for (int creIndex : creIndexs) {
					yearData[creIndex] = BigDecimal.ZERO;
				}
			}
			//年累计填充年末的原币期初值
  			for (int endIndex : endIndexs) {
  				yearData[endIndex] =  flag.multiply((BigDecimal) yearData[endIndex]);
			}
  			yearData[opIndex.getPeriodIndex()] = periodId;
			// 每个期间都年合计
			yearData[opIndex.getRowTypeIndex()] = "5";
			yearData[opIndex.getRowIndex()] = "5";
			yearData[opIndex.getBookDateStrIndex()] = DATE_STR;
			this.reportQuery.getYearSchema().outPutData(yearData);

			// The opening row is added once, for the first period of the range, with zero debits
			// and credits and the negated end balance.
			if (i == index) {
				//通过期初数据复制
				Object[] beginData = copyData(data);
				for (int debIndex : debIndexs) {
					beginData[debIndex] = new BigDecimal(0);
				}
				for (int creIndex : creIndexs) {
					beginData[creIndex] = new BigDecimal(0);
				}
				for (int endIndex : endIndexs) {
					beginData[endIndex] = flag.multiply((BigDecimal) beginData[endIndex]);
				}
				beginData[opIndex.getPeriodIndex()] = 0L;
				beginData[opIndex.getRowTypeIndex()] = "1";
				beginData[opIndex.getRowIndex()] = "1";
				beginData[opIndex.getBookDateStrIndex()] = "";

				this.reportQuery.getBeginPeriodSchema().outPutData(beginData);
			}

			// Period rows carry only the negated balance; their debit and credit amounts are zero.
			Object[] periodData = copyData(data);
			for (int debIndex : debIndexs) {
				periodData[debIndex] = new BigDecimal(0);
			}
			for (int creIndex : creIndexs) {
				periodData[creIndex] = new BigDecimal(0);
			}
			for (int endIndex : endIndexs) {
  				periodData[endIndex] =  flag.multiply((BigDecimal) periodData[endIndex]);
			}
			periodData[opIndex.getPeriodIndex()] = periodId;
			periodData[opIndex.getRowTypeIndex()] = "4";
			periodData[opIndex.getRowIndex()] = "4";
			periodData[opIndex.getBookDateStrIndex()] = DATE_STR;
			this.reportQuery.getPeriodSchema().outPutData(periodData);
		}
	}
	
	/**
	 * 填充期初数据
	 */
	public void collectBeginData(Object[] data) {
		this.reportQuery.getBeginPeriodSchema().outPutData(data);
	}

	/**
	 * 筛选器收集的数据并输出到期间数据中
	 */
	public void initBeginValue(ISelector[] balSelectors) {
		// Balance selectors push rows back through their output functions, which fill the opening
		// schema read just below.
		DataSet dataSet;
		for (ISelector iSelector : balSelectors) {
			OutPutFunction outPutFunction = iSelector.getOutPutFunction();
			int cnt = 0;
			dataSet = iSelector.getDataSet(null);
			try {
				for (Row row : dataSet) {
					outPutFunction.output(row, this);
					cnt++;
					if (cnt % 10000 == 0) {
						logger.info("report_query ISelector "+iSelector.getClass().getName()+" read rows count:" + cnt);
					}
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}
		Collection<Object[]> beginDataList = this.reportQuery.getBeginPeriodSchema().getData().values();
		long startPeriod = this.qpRpt.getStartPeriod();
		long endPeriod = this.qpRpt.getEndPeriod();
		List<Long> periodIds = GLUtil.getPeriodIds(startPeriod, endPeriod);
		this.periodTreeMap = new HashMap<>();
		int[] opDebitIndexes = this.opIndex.getDebitIndexes();
		final int length = opDebitIndexes.length;
		int[] opCreditIndexes = this.opIndex.getCreditIndexes();

		// For each period and each opening row, this adds a year row and a period row and creates
		// the tree node that links the period to the next one.
		for (int i = 0; i < periodIds.size(); i++) {
			Long periodId = periodIds.get(i);
			for (Object[] beginData : beginDataList) {
				//增加所有期初的"年合计"数据
				Object[] yearValue = copyData(beginData);
				//期初和期间开始期间不属于同一年的，将借贷方原币金额清零：避免：期初以及所选期间的期初和累计借贷原币金额均都由期初数值过来而导致借贷累计双倍累计
				if(startPeriod / GLUtil.YEAR_PERIOD_L != periodId / GLUtil.YEAR_PERIOD_L) {
					for (int j = 0; j < length; j++) {
						yearValue[opDebitIndexes[j]] = BigDecimal.ZERO;
						yearValue[opCreditIndexes[j]] = BigDecimal.ZERO;
					}
					for(int rptIndex:opIndex.getRptDebitCreditIndexes()) {
						yearValue[rptIndex] = BigDecimal.ZERO;
					}
				}
				yearValue[opIndex.getPeriodIndex()] = periodId;
				yearValue[opIndex.getRowTypeIndex()] = "5";
				yearValue[opIndex.getRowIndex()] = "5";
				yearValue[opIndex.getBookDateStrIndex()] = DATE_STR;
				this.reportQuery.getYearSchema().outPutData(yearValue);
				
				//增加所有的期初数据
				Object[] periodData = copyData(beginData);
				periodData[opIndex.getPeriodIndex()] = periodId;
				periodData[opIndex.getRowTypeIndex()] = "4";
				periodData[opIndex.getRowIndex()] = "4";
				periodData[opIndex.getBookDateStrIndex()] = DATE_STR;
				// Period rows always start with zero amounts; only the year rows of the start year
				// keep the opening's debits and credits, so they count once per year.
				for (int j = 0; j < length; j++) {
					periodData[opDebitIndexes[j]] = BigDecimal.ZERO;
					periodData[opCreditIndexes[j]] = BigDecimal.ZERO;
				}
				for(int rptIndex:opIndex.getRptDebitCreditIndexes()) {
					periodData[rptIndex] = BigDecimal.ZERO;
				}
				this.reportQuery.getPeriodSchema().outPutData(periodData);

				GroupKey periodGroupKey = getPeriodGroupKey(periodId, beginData);
				TreeNode node = new TreeNode(periodId);
				// The last period of the range gets no parent, which ends the roll-up chains in
				// outPutPeriodData and outPutYearData.
				if (i != periodIds.size() - 1) {
					Long pid = periodIds.get(i + 1);
					GroupKey periodGroupPKey = getPeriodGroupKey(pid, beginData);
					node.setPropValue("key", periodGroupPKey);
					node.setParentId(pid);
				}
				this.periodTreeMap.put(periodGroupKey, node);
			}
		}

		// Links each node to the node found under its stored key; nodes without a key get a null
		// parent.
		for (TreeNode node : periodTreeMap.values()) {
			GroupKey key = (GroupKey) node.getPropValue("key");
			TreeNode pNode = periodTreeMap.get(key);
			node.setParent(pNode);
		}
		//期初数据的值清0
		for (Object[] beginData : beginDataList) {
			for (int j = 0; j < opDebitIndexes.length; j++) {
				beginData[opDebitIndexes[j]] = BigDecimal.ZERO;
				beginData[opCreditIndexes[j]] = BigDecimal.ZERO;
			}
			for(int rptIndex:opIndex.getRptDebitCreditIndexes()) {
				beginData[rptIndex] = BigDecimal.ZERO;
			}
		}
	}

	/**
	 * Puts the period in slot 0 ahead of the group columns, so one group gets a separate key in
	 * each period.
	 */
	private GroupKey getPeriodGroupKey(long period, Object[] data) {
		int[] grpIndexes = this.opIndex.getGrpIndexes();
		Object[] grpKey = new Object[grpIndexes.length + 1];
		grpKey[0] = period;
		for (int j = 0; j < grpIndexes.length; j++) {
			grpKey[j + 1] = data[grpIndexes[j]];
		}
		return new GroupKey(grpKey);
	}

	/**
	 * Holds the group columns only, so one key spans all periods; the running balance in
	 * createDataSet uses it.
	 */
	private GroupKey getGroupKey(Object[] data) {
		int[] grpIndexes = this.opIndex.getGrpIndexes();
		Object[] grpKey = new Object[grpIndexes.length];
		for (int j = 0; j < grpIndexes.length; j++) {
			grpKey[j] = data[grpIndexes[j]];
		}
		return new GroupKey(grpKey);
	}

	/**
	 * One voucher line: source rows carry data, while queried lines carry the net value, dc and
	 * assgrp. startValue and endValue mark its span on the debit or credit side, and
	 * opDebitLocal/opCreditLocal hold its allocated amount.
	 */
	public static class VoucherEntry {
		private long vid;
		private int seq;
		private long accountId;
		private long assgrpId;
		private String dc;
		private BigDecimal value;

		private int groupKey;
		private BigDecimal startValue;
		private BigDecimal endValue;
		private BigDecimal opDebitLocal;
		private BigDecimal opCreditLocal;
		private Object[] data;

		VoucherEntry(int seq, long accountId) {
			this.seq = seq;
			this.accountId = accountId;
		}

		VoucherEntry(int seq, long accountId, Object[] data) {
			this(seq, accountId);
			this.data = data;
		}

		public VoucherEntry(int seq, long accountId, long assgrpId, String dc, BigDecimal value) {
			this(seq, accountId);
			this.assgrpId = assgrpId;
			this.dc = dc;
			this.value = value;
		}

		public int getSeq() {
			return seq;
		}

		public String getDc() {
			return dc;
		}

		public BigDecimal getValue() {
			return value;
		}

		/**
		 * Equality uses only sequence and account id, and hashCode uses the same pair, so indexOf
		 * in getOpAccountList can find the queried line that matches a source row.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			} else if (obj instanceof VoucherEntry) {
				VoucherEntry other = (VoucherEntry) obj;
				return this.seq == other.seq && this.accountId == other.accountId;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Integer.hashCode(seq) + 31 * Long.hashCode(accountId);
		}

		@Override
		public String toString() {
			return String.format("seq: %d; groupKey: %d; value: %f", seq, groupKey, value);
		}

		public long getAccountId() {
			return accountId;
		}

		public long getAssgrpId() {
			return assgrpId;
		}

		public BigDecimal getOpDebitLocal() {
			return opDebitLocal;
		}

		public long getVid() {
			return vid;
		}

		public void setVid(long vid) {
			this.vid = vid;
		}

		public BigDecimal getOpCreditLocal() {
			return opCreditLocal;
		}
	}

	/**
	 * All lines of one voucher, used to match each line with the lines on the opposite side.
	 */
	public static class VoucherEntity {
		private long vouId;
		private List<VoucherEntry> entryList;
		private int groupSize;
		private boolean isGrouped;

		public VoucherEntity(long vouId) {
			this.vouId = vouId;
			this.entryList = new ArrayList<>();
		}

		/**
		 * Every add stamps the voucher id on the entry, which _handleOpAccount later uses to look
		 * up the counter account by id and sequence.
		 */
		public void add(int seq, long accountId, long assgrpId, String dc, BigDecimal value) {
			VoucherEntry voucherEntry = new VoucherEntry(seq, accountId, assgrpId, dc, value);
			voucherEntry.setVid(this.vouId);
			this.entryList.add(voucherEntry);
		}

		public void add(VoucherEntry entry) {
			entry.setVid(this.vouId);
			this.entryList.add(entry);
		}

		public void add(int seq, long accountId, Object[] data) {
			VoucherEntry entry = new VoucherEntry(seq, accountId, data);
			entry.setVid(this.vouId);
			this.entryList.add(entry);
		}

		private void sort() {
			this.entryList.sort(Comparator.comparingInt(VoucherEntry::getSeq));
		}

		private void group() {
			if (this.isGrouped) {
				return;
			}
			sort();
			this.groupSize = 0;
			Map<BigDecimal, List<VoucherEntry>> map = new HashMap<>();
			for (VoucherEntry entry : entryList) {
				BigDecimal value = entry.getValue();
				List<VoucherEntry> entries = map.get(value.negate());
				if (entries != null && entries.size() > 0) {
					this.groupSize++;
					VoucherEntry otherEntry = entries.get(0);
					entry.groupKey = this.groupSize;
					otherEntry.groupKey = this.groupSize;
					entries.remove(otherEntry);
				} else {
					map.computeIfAbsent(value, k -> new ArrayList<>()).add(entry);
				}
			}
			List<VoucherEntry> leftList = this.entryList.stream().filter(x -> x.groupKey == 0)
					.collect(Collectors.toList());
			if (leftList.size() <= 1000) {
				for (int i = 0; i < leftList.size(); i++) {
					VoucherEntry a = leftList.get(i);
					// 已分组的,跳过
					if (a.groupKey != 0) {
						continue;
					}
					Map<BigDecimal, List<VoucherEntry>> triMap = new HashMap<>();
					for (int j = i + 1; j < leftList.size(); j++) {
						VoucherEntry b = leftList.get(j);
						if (b.groupKey != 0) {
							continue;
						}
						BigDecimal c = a.value.add(b.value);
						List<VoucherEntry> entries = triMap.get(b.value.negate());
						if (entries != null && entries.size() > 0) {
							this.groupSize++;
							VoucherEntry otherEntry = entries.get(0);
							a.groupKey = this.groupSize;
							b.groupKey = this.groupSize;
							otherEntry.groupKey = this.groupSize;
							entries.remove(otherEntry);
							break;
						} else {
							triMap.computeIfAbsent(c, k -> new ArrayList<>()).add(b);
						}
					}
				}
			}
			this.isGrouped = true;
		}

		public List<VoucherEntry> getOpAccountList(VoucherEntry sourceEntry) {
			// Grouping sorts by sequence, which fixes the order in which the running debit and
			// credit totals below are built.
			group();
			int entryIdx = this.entryList.indexOf(sourceEntry);
			// Requires the source entry to exist in this voucher, since an index of −1 from
			// indexOf would throw here.
			VoucherEntry entry = this.entryList.get(entryIdx);

			int groupKey = entry.groupKey;
			List<VoucherEntry> opList = new ArrayList<>();
			BigDecimal debitValue = BigDecimal.ZERO;
			BigDecimal creditValue = BigDecimal.ZERO;

			// A value of zero or more counts as the debit side; each side builds its own running
			// total. Entries on the side opposite to the source go into opList, whose spans rise
			// in order.
			boolean accB = entry.value.compareTo(BigDecimal.ZERO) >= 0;
			for (VoucherEntry ve : this.entryList) {
				if (ve.groupKey == groupKey) {
					boolean veB = ve.value.compareTo(BigDecimal.ZERO) >= 0;
					if (veB) {
						ve.startValue = debitValue;
						debitValue = debitValue.add(ve.value);
						ve.endValue = debitValue;
					} else {
						ve.startValue = creditValue;
						creditValue = creditValue.add(ve.value.negate());
						ve.endValue = creditValue;
					}
					if (accB != veB) {
						opList.add(ve);
					}
				}
			}

			List<VoucherEntry> result = new ArrayList<>();
			// Looks for the counter-entry whose span contains the source's start offset; if there
			// is none, for example because the source value is zero, no split is made.
			int idx = getEntryByValue(opList, entry.startValue, 0, opList.size() - 1);

			if (idx == -1) {
				return result;
			}

			// dc is parsed as a number and flipped for negative values; for "1" the allocation
			// goes to the debit column, otherwise to the credit column.
			BigDecimal dcB = entry.value.compareTo(BigDecimal.ZERO) >= 0 ? new BigDecimal(entry.dc)
					: new BigDecimal(entry.dc).negate();
			BigDecimal total = entry.endValue.subtract(entry.startValue);
			// Example: debit A 100; credits B 60 (span 0–60) and C 40 (span 60–100). For A, B gets
			// 60, leaving 40, and C then gets the remaining 40. For C (start 60), A's overlap is
			// 100−60 = 40, which is at least 40, so A gets 40.
			for (int i = idx; i < opList.size(); i++) {
				VoucherEntry ve = opList.get(i);
				BigDecimal opValue = ve.endValue.subtract(ve.startValue);
				if (i == idx) {
					opValue = ve.endValue.subtract(entry.startValue);
				}
				if (opValue.compareTo(total) < 0) {
					if ("1".equals(entry.dc)) {
						ve.opDebitLocal = dcB.multiply(opValue);
						ve.opCreditLocal = BigDecimal.ZERO;
					} else {
						ve.opCreditLocal = dcB.multiply(opValue);
						ve.opDebitLocal = BigDecimal.ZERO;
					}
					result.add(ve);
					total = total.subtract(opValue);
				} else {
					if ("1".equals(entry.dc)) {
						ve.opDebitLocal = dcB.multiply(total);
						ve.opCreditLocal = BigDecimal.ZERO;
					} else {
						ve.opCreditLocal = dcB.multiply(total);
						ve.opDebitLocal = BigDecimal.ZERO;
					}
					result.add(ve);
					break;
				}
			}
			return result;
		}

		/**
		 * Recursive binary search over spans [startValue, endValue); it works because opList spans
		 * are contiguous and rise in order. It returns −1 when no span holds the value.
		 */
		private int getEntryByValue(List<VoucherEntry> opList, BigDecimal value, int start, int end) {
			if (start <= end) {
				int idx = (start + end) / 2;
				VoucherEntry entry = opList.get(idx);
				int cpStart = value.compareTo(entry.startValue);
				if (cpStart >= 0 && value.compareTo(entry.endValue) < 0) {
					return idx;
				} else if (cpStart < 0) {
					return getEntryByValue(opList, value, start, idx - 1);
				} else {
					return getEntryByValue(opList, value, idx + 1, end);
				}
			}
			return -1;
		}

		public List<VoucherEntry> getSourceEntryList() {
			return this.entryList;
		}

		@Override
		public String toString() {
			return String.format("vouId: %d, groupSize: %d", vouId, groupSize);
		}
	}

}
