/*
 * Feeds the account balance deduct extension with amounts from unposted vouchers. It queries
 * voucher entries with ispost false for the orgs, book type and periods in the parameter, adds
 * account, currency and common assist filters when they are given, and returns the rows shaped to
 * the result row meta.
 */
package kd.fi.gl.report.accbalance;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.fi.gl.extpoint.report.AccBalDeductParam;
import kd.sdk.fi.gl.extpoint.report.IAccountBalanceDeduct;

/**
 * 根据凭证计算未过账
 */
public class DeductUnPostService implements IAccountBalanceDeduct {

	@Override
	public DataSet getDeductBalance(AccBalDeductParam queryParam) {
		// When hideunused is set, null is returned and no voucher query runs.
		boolean isHideUnused = queryParam.getFilterInfo().getBoolean("hideunused");
		if(isHideUnused){//隐藏没有的报表不需要判断
			return null;
		}
		String selectFields = "org, period, entries.account.masterid account, entries.currency currency, entries.measureunit measureunit, entries.assgrp assgrp, entries.comassist1 comassist1, entries.comassist2 comassist2, entries.debitori debitfor, entries.creditori creditfor, entries.debitlocal debitlocal, entries.creditlocal creditlocal, entries.entrydc, entries.quantity";
		
		QFBuilder qfBuilder = new QFBuilder("ispost", "=", Boolean.FALSE);
		qfBuilder.add("org", "in", queryParam.getOrgIds())
			.add("booktype", "=", queryParam.getBookTypeId())
			.add("period", "in", queryParam.getPeriodIds());
		if(queryParam.getAccountMasterIds() != null) {
			qfBuilder.add("entries.account.masterid", "in", queryParam.getAccountMasterIds());
		}
		if(queryParam.getCurrencyIds() != null) {
			qfBuilder.add("entries.currency", "in", queryParam.getCurrencyIds());
		}
		if(queryParam.getComAssistValueMap() != null) {
			queryParam.getComAssistValueMap().forEach((comAssist, values) -> {
				qfBuilder.add("entries." + comAssist, "in", values);
			});
		}

		DataSet originalVchDs = VoucherQueryUtils.queryDataSet(selectFields, qfBuilder.toArray(), null, -1);
		// Quantity is split by entry direction: entrydc "1" fills debitQty and "-1" fills
		// creditQty, leaving the other at 0. count is 1 for every entry row.
		originalVchDs = originalVchDs.addField("case when entries.entrydc='-1' then entries.quantity else 0 end", "creditQty")
				.addField("case when entries.entrydc='1' then entries.quantity else 0 end", "debitQty")
				.addField("1", "count");

		// Only the fields named in getResultRowMeta are kept, so queried columns outside it are
		// dropped.
		String[] resultFields = Arrays.stream(getResultRowMeta().getFields()).map(Field::getName).toArray(String[]::new);
		return originalVchDs.select(resultFields);
	}
}
