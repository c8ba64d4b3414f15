/*
 * Runs the full account balance query. It registers several selectors on one collector, finishes
 * the collector, and reshapes the result. The balance and log selectors are always added. Voucher
 * and initial-balance selectors are added only when P&L subtraction is on, the reclass selector
 * only when reclass subtraction is on, and the deduct selector only when it reports itself
 * enabled. Unless only detail data is shown, a repeated account is blanked on consecutive rows.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AccBalParallelQuery {
	private AccBalReportQuery accBalQuery;

	@SdkDeprecated
	public AccBalParallelQuery(MulOrgQPRpt qpRpt) {
		this.accBalQuery = new AccBalReportQuery(qpRpt);
	}

	@SdkDeprecated
	public DataSet execute() throws Exception {
		AccBalCollector collector = new AccBalCollector(accBalQuery);
		AccBalBalSelector selector = new AccBalBalSelector(accBalQuery);
		AccBalLogSelector logSelectot = new AccBalLogSelector(accBalQuery);
		collector.addSelector(selector);
		collector.addSelector(logSelectot);
		if (accBalQuery.getQueryParam().isSubstractPL()) {
			AccBalVouSelector vouSelector = new AccBalVouSelector(accBalQuery);
			AccBalInitBalSelector initBalSelector = new AccBalInitBalSelector(accBalQuery);
			collector.addSelector(vouSelector);
			collector.addSelector(initBalSelector);
		}
		if (accBalQuery.getQueryParam().isSubstractReClass()) {
			AccBalReClassVouSelector reClassVouSelector = new AccBalReClassVouSelector(accBalQuery);
			collector.addSelector(reClassVouSelector);
		}
		AccBalDeductBalSelector accBalDeductBalSelector = new AccBalDeductBalSelector(accBalQuery);
		if(accBalDeductBalSelector.enable()){
			collector.addSelector(accBalDeductBalSelector);
		}

		DataSet finish = collector.finish();
		if (!accBalQuery.getQueryParam().isOnlyShowDetailData()) {
			//复制科目列，用于与上一行比较，相同科目只显示第一行
			finish = finish.addField("account", "accountnumber");
			List<String> selList = new ArrayList<>(16);
			List<String> dataSetCols = ReportUtils.getDataSetCols(finish);
			for (String dataSetCol : dataSetCols) {
				if(dataSetCol.equals("account")){
					// For example, if two consecutive rows both hold account 100, the second row
					// gets a null account.
					selList.add("case when PreRowValue(accountnumber) = accountnumber then null else " + dataSetCol + " end as " + dataSetCol);
				}else{
					selList.add(dataSetCol);
				}
			}
			finish = finish.select(selList.toArray(new String[] {}));
		}

		List<String> dataSetCols = ReportUtils.getDataSetCols(finish);
		// Removing and re-adding each common assist column moves it to the end and aliases it with
		// an "id" suffix, so column x is renamed xid.
		accBalQuery.getQueryParam().getComAssistValsList().stream().forEach(x -> {
			dataSetCols.remove(x.t1);
			dataSetCols.add(x.t1 + " " + comAssist_Suffix(x.t1));
		});
		finish = finish.select(dataSetCols.toArray(new String[dataSetCols.size()]));
		return finish;
	}

	private String comAssist_Suffix(String comAssist) {
		return comAssist + "id";
	}

}
