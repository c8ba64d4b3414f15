/*
 * Builds the rows of a report on exchange-adjustment vouchers. query first calls init to read the
 * filter into instance fields, then loads voucher entries with source type 2 through
 * getAdjustVoucher and getQFilters. It then inner-joins those entries with gl_adjustratelog rows
 * from getAdjustLog and derives the adjusted amount, the after-balance and a gain-or-loss flag.
 * Next it optionally collapses the assist dimensions and stores gain, loss and net totals in a
 * distributed cache keyed by the request id. The helper methods read the fields init sets, so init
 * must run first. getColumns reads showassist, which only init assigns.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

/**
 * 期末余额调汇凭证查询条件
 */
public class AdjustVoucherQueryRpt extends AbstractReportListDataPlugin {
	
	private DynamicObjectCollection accts;
	private DynamicObject org;
	private DynamicObject booktype;
	private DynamicObject startPeriod;
	private DynamicObject endPeriod;
	/**
	 * Holds the book's base currency, but is replaced by the currency of the chosen multi-currency
	 * configuration when one matches. It stays 0 when org or booktype is missing.
	 */
	private long basecunrreyId = 0L;
	private long oriCurrencyId = 0L; //本位币原币ID
	private boolean showassist; //是否显示辅助核算项
	private String currencyVal; //币别
	private LocalCurrencyConfigVO mulCurConfig; //多币别配置
	private boolean isBaseCurConvert = false;//本币是否按照本位币原币折算

	/**
	 * Yields '-1' (counted as gain in query) when a debit-nature account's local balance rises or
	 * a credit-nature one falls, and '1' otherwise, including no change. For example, dc '1' with
	 * before 100 and after 120 gives '-1'.
	 */
	private static final String adjusttypesql = "case when accountdc = '1' and afterlocal-beforelocal>0 then '-1' when accountdc = '-1' and afterlocal-beforelocal<0 then '-1' else '1' end";
	/**
	 * Columns kept after the join; unit, comassist1 and comassist2 only serve as join keys and are
	 * dropped here.
	 */
	private static final String[] selField = {"vid","accountid", "name", "assgrp", "endfor", "datefield", "vouchernumber",
			"forcur", "beforelocal", "adjustrate", "accounttype", "accountdc", "pltype", "feid","isindirectrate", "debitlocal","creditlocal"  };

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		try {
			init(param);
			// 查询期间的所有有期末汇兑损益影响的分录
			DataSet voucher = getAdjustVoucher();
			List<Long> voucherIds = new ArrayList<>();
			// Iterates a copy so that voucher itself is still unread for the join below. A vid is
			// added once per entry, so ids may repeat.
			for (Row row : voucher.copy()) {
				voucherIds.add(row.getLong("vid"));
			}
			// 查询调汇日志
			DataSet adjustlog = getAdjustLog(voucherIds);
			// Only entries with a log row matching on voucher, account, unit, assist group,
			// currency and both common assists survive. adjustamount is signed by the account's
			// direction. For example, dc '-1' with credit 30 and debit 0 gives 30; with
			// beforelocal 200 that makes afterlocal 230 and adjusttype '1'.
			DataSet result = voucher.join(adjustlog, JoinType.INNER).on("vid", "voucherid").on("accountid", "account")
					.on("unit", "unit").on("assgrp", "assgrp").on("forcur", "currency").on("comassist1", "comassist1")
					.on("comassist2", "comassist2").select(selField).finish()
					.addField("case when accountdc = '1' then debitlocal - creditlocal else creditlocal - debitlocal end",
							"adjustamount")
					.addField("adjustamount + beforelocal", "afterlocal").addField(adjusttypesql, "adjusttype");

			// Without assist detail, rows are merged by these keys and their amounts summed.
			// adjusttype is a key, so gains and losses on the same account stay on separate rows.
			if (!showassist) {
				result = result
						.groupBy(new String[]{"vid", "datefield", "vouchernumber", "adjustrate","forcur", "accountid","name", "adjusttype","feid"})
						.sum("endfor").sum("beforelocal").sum("afterlocal").sum("adjustamount").finish();
			}
            // beforeadjustrate is the pre-adjustment local balance per unit of foreign balance,
            // forced to 0 when endfor is 0 to avoid dividing by zero.
            result = result.addField(basecunrreyId + "", "basecurrency")
                    .addField("case when endfor==0 then 0 else beforelocal/endfor end","beforeadjustrate");

            // 本币按照本位币原始币别折算 原始币 : 本位币
            result = isBaseCurConvert ? result.addField(String.valueOf(oriCurrencyId),"oricurrency") : result.addField("forcur","oricurrency");

            /**
             * 计算汇兑收益与损失总额并写入缓存
             */
			Iterator<Row> iterator = result.copy().iterator();
			BigDecimal totalGet = new BigDecimal(0);
			BigDecimal totalLoss = new BigDecimal(0);
			String id = RequestContext.get().getRequestId();

			while (iterator.hasNext()) {
				Row row = iterator.next();
				String adjusttype = row.getString("adjusttype");
				if (adjusttype.equals("1")) {
					totalLoss = totalLoss.add(row.getBigDecimal("adjustamount").abs());
				}
				if (adjusttype.equals("-1")) {
					totalGet = totalGet.add(row.getBigDecimal("adjustamount").abs());
				}
			}
			BigDecimal total = totalGet.subtract(totalLoss);
			new DistributeCache(CacheModule.report).put(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total_revenue", id), totalGet.toString());
			new DistributeCache(CacheModule.report).put(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total_loss", id), totalLoss.toString());
			new DistributeCache(CacheModule.report).put(String.format("%s_%s", "AdjustVoucherRptFormPlugin_total", id), total.toString());

			// 组织列
			Field[] fields = result.getRowMeta().getFields();
			boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org") || x.getAlias().equals("orgid"));
			if (isShowOrgField) {
				result = result.addField("org", "flexorgid");
			} else {
				// Every row gets the filter's org id as a constant flexorgid value.
				FilterInfo filterInfo = param.getFilter();
				long orgId = filterInfo.getLong("org");
				result = result.addField(String.valueOf(orgId), "flexorgid");
			}

			return result;
		} catch(Exception e){
			// Any failure, including a non-numeric currency filter, is rethrown as a business
			// exception carrying GLUtil's formatted message.
			throw new KDBizException(GLUtil.printError(e));
		}
	}

	/**
	 * Multi-currency settings are looked up only when both org and booktype are given. The
	 * filter's mulcur value is matched against the numbers of the enabled configurations. If
	 * GrpLocalCurrency uses BASE conversion, the book's own base currency is kept as oriCurrencyId
	 * for the oricurrency column.
	 */
	private void init(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		// 科目
		accts = filterInfo.getDynamicObjectCollection("account");
		// 核算组织
		org = filterInfo.getDynamicObject("org");
		// 账簿类型
		booktype = filterInfo.getDynamicObject("booktype");
		if (org != null && booktype != null) {
			long orgId = org.getLong("id");
			long bookTypeId = booktype.getLong("id");
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			basecunrreyId = bookInfo.getBaseCurrencyId();

			// 多币别设置
			String mulCurChoose = filterInfo.getString("mulcur");
			Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
			Optional<LocalCurrencyConfigVO> first = configs.stream().filter(configVO -> configVO.getNumber().equals(mulCurChoose)).findFirst();
			first.ifPresent(configVO -> mulCurConfig = first.get());
			if (mulCurConfig != null) {
				basecunrreyId = mulCurConfig.getCurrencyId(orgId, bookTypeId);

				if ("GrpLocalCurrency".equals(mulCurConfig.getNumber())
						&&ConversionMethod.BASE.equals(mulCurConfig.getConversionMethod(orgId, bookTypeId))){
					isBaseCurConvert =true;
					oriCurrencyId = bookInfo.getBaseCurrencyId();
				}
			}

		}
		// 期间
		startPeriod = filterInfo.getDynamicObject("startperiod");
		endPeriod = filterInfo.getDynamicObject("endperiod");
		// 辅助核算项
		showassist = filterInfo.getBoolean("showassist");
		// 币别
		currencyVal = filterInfo.getString("currency");
	}

	/**
	 * 获取期间的所有有期末汇兑损益影响的分录
	 * @return
	 */
	private DataSet getAdjustVoucher() {
		// The account name column depends on a system parameter for the org. The exchange-rate
		// and the local debit and credit columns come from the multi-currency configuration when
		// one is active.
		String accountNameField = GLUtil.getAcctNameBySysParam((Long) org.getPkValue());
		String localRateField = mulCurConfig == null ? "localrate" : mulCurConfig.getVoucherField(MCT.EX_RATE).getMetaId();
		String localDebitField = mulCurConfig == null ? "debitlocal" : mulCurConfig.getVoucherField(MCT.DEBIT).getMetaId();
		String localCreditField = mulCurConfig == null ? "creditlocal" : mulCurConfig.getVoucherField(MCT.CREDIT).getMetaId();
		// 期末汇兑损益生成凭证来源为2
		String selectedField = "id vid," + "billno vouchernumber," + "bookeddate datefield, "
				+ "entries.seq feid, " + "entries.account.id accountid," + String.format("entries.account.%s name,", accountNameField)
				+ "entries.assgrp assgrp," + "entries.currency forcur, " + "entries.measureunit unit,"
				+ "entries.debitori" + "," + "entries.creditori" + ","
				+ "entries." + localRateField + " adjustrate," + "entries.account.pltype pltype,"
				+ "entries.account.dc accountdc," + "entries.account.accounttype.accounttype accounttype,"
				+ "entries.comassist1 comassist1," + "entries.comassist2 comassist2," + "entries." + localDebitField + " debitlocal," + "entries." + localCreditField + " creditlocal"
				;
		String orderbys = "";
		// An empty order string leaves rows unordered.
		DataSet result = VoucherQueryUtils.queryDataSet(selectedField, getQFilters(), orderbys, -1);
		return result;
	}

	/**
	 * Keeps entries of the org and book in the inclusive period range with source type 2 and a
	 * nonzero local debit or credit. The account must allow currency adjustment and, if accounts
	 * were picked, match their master ids. Vouchers must be in status B or C. A currency filter is
	 * added only when currencyVal is a concrete id rather than basecurrency or allcurrency.
	 */
	private QFilter[] getQFilters() {
		ArrayList<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("org", "=", org.getPkValue()));
		qFilters.add(new QFilter("booktype", "=", booktype.getPkValue()));
		qFilters.add(new QFilter("period", ">=", startPeriod.getPkValue()).and(new QFilter("period", "<=", endPeriod.getPkValue())));
		qFilters.add(new QFilter("sourcetype", "=", "2"));

		String localDebitField = "debitlocal";
		String localCreditField = "creditlocal";
		// With a multi-currency configuration, the nonzero test uses that currency's debit and
		// credit voucher fields instead of the default local ones.
		if (mulCurConfig != null) {
			localDebitField = mulCurConfig.getVoucherField(MCT.DEBIT).getMetaId();
			localCreditField = mulCurConfig.getVoucherField(MCT.CREDIT).getMetaId();
		}
		qFilters.add(
				new QFilter("entries." + localDebitField, "!=", BigDecimal.ZERO).or(new QFilter("entries." + localCreditField, "!=", BigDecimal.ZERO)));
		// 币别或者科目
		QFilter accountFilter = new QFilter("entries.account.ischangecurrency", "=", "1");
		if (accts != null) {
			List<Object> acctMasterIds = GLUtil.getIdsFromDynCollection(accts, "masterid");
			if (!acctMasterIds.isEmpty()) {
				accountFilter = accountFilter.and(new QFilter("entries.account.masterid", "in", acctMasterIds));
			}
		}
		if (currencyVal != null && !"basecurrency".equals(currencyVal)
				&& !"allcurrency".equals(currencyVal)) {
			QFilter fcurrency = new QFilter("entries.currency", "=", Long.parseLong(currencyVal));
			accountFilter = (accountFilter == null) ? fcurrency : accountFilter.and(fcurrency);
		}
		qFilters.add(accountFilter);
		// 只取单据状态为B、C的凭证
		String[] fBillStatus = "B,C".split(",");
		qFilters.add(new QFilter("billstatus", "in", fBillStatus));

		// Also restricts vouchers to those whose multi-currency currency field equals the
		// configured currency.
		if (mulCurConfig != null) {
			QFilter mulCurFilter = new QFilter(mulCurConfig.getVoucherField(MCT.CURRENCY).getMetaId(), "=",
					mulCurConfig.getCurrencyId(org.getLong("id"), booktype.getLong("id")));
			qFilters.add(mulCurFilter);
		}
		return qFilters.toArray(new QFilter[0]);
	}

	/**
	 * Reads adjustment log rows for the given vouchers. The log's endlocal becomes beforelocal,
	 * the balance before adjustment. Rows are limited to the target multi-currency number, or to a
	 * single space when no configuration is active.
	 */
	private DataSet getAdjustLog(List<Long> voucherIds) {
		String selectedField = "voucherid,account,assgrp,measureunit unit,currency,"
				+ "endfor,endlocal beforelocal,comassist1,comassist2,isindirectrate";

		QFilter fid = new QFilter("voucherid", "in", voucherIds);
		if(mulCurConfig!=null) {
			fid.and(new QFilter("tarmulcur","=",mulCurConfig.getNumber()));
		}else{
			fid.and(new QFilter("tarmulcur","="," "));
		}

		DataSet result = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_adjustratelog", selectedField,
				new QFilter[] { fid }, null);
		return result;
	}

	/**
	 * Column index 2 is taken as the assist-group column and is unhidden only when showassist is
	 * set. A flexorgid column is appended for every report.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// 辅助核算项分组
		ReportColumn assrpColumn = (ReportColumn) columns.get(2);
		if (showassist) {
			assrpColumn.setHide(false);
		}
		// 添加组织列 ,适用于分摊界面的组织定位
		columns.add(ReportHelper.createFlexOrgidColumn());
		return super.getColumns(columns);
	}

}
