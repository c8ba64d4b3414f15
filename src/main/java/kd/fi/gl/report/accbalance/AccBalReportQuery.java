/*
 * Supplies the balance report's query settings: its amount and count column names, its output
 * index, and whether accounts and the count column need to be queried. The account filter widens
 * the given ids to include their subordinates. It does so only for the gl_rpt_accbalance_qing
 * entity with assist display on and at least one non-empty flex filter, and otherwise it returns
 * the ids unchanged.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.AbstractReportQuery;

public class AccBalReportQuery extends AbstractReportQuery {

	protected static final String OP_AMOUNT_FIELD = "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,yeardebit#,yearcredit#,enddebit#,endcredit#";
	private static final String CT_PROP = "count";
	private AccBalOutPutIndex outPutIndex = new AccBalOutPutIndex(this);

	public AccBalReportQuery(MulOrgQPRpt qpRpt){
		super(qpRpt);
	}

	@Override
	protected boolean isQueryAccount(){
		QueryParamRpt queryParam = super.getQueryParam();
		// Accounts are skipped only when leaf accounts are shown and every listed option is off.
		boolean noAccount = queryParam.isShowLeafAccount()&&!queryParam.isSubstractPL()
				&&queryParam.getMasterIdSet()==null&&!queryParam.isShowAssist()&&!queryParam.isShowQty()&&!queryParam.isShowDataByDC();
		return !noAccount;
	}

	@Override
	public MulOrgQPRpt getQueryParam() {
		return (MulOrgQPRpt)super.getQueryParam();
	}

	@Override
	public AccBalOutPutIndex getOutPutIndex() {
		return outPutIndex;
	}

	@Override
	public String getAmountField() {
		return OP_AMOUNT_FIELD;
	}

	@Override
	public String getCountField() {
		return CT_PROP;
	}

	@Override
	protected boolean isQueryCount() {
		return getQueryParam().isNoZeroAmount();//只有开启了“不显示金额为0的记录”，才查询count字段
	}

	/**
	 * 按科目属性筛选时，查询满足属性条件的科目及其所有下级科目
	 */
	@Override
	public Collection<Object> getAccountFilterByFlex(String filterField, Collection<Object> srcAccountIds) {
		if(!Objects.equals(qpRpt.getEntityId(),"gl_rpt_accbalance_qing") || !qpRpt.isShowAssist()){
			return srcAccountIds;
		}
		List<FilterItemInfo> flexFilterItems = qpRpt.getFilterInfo().getFlexFilterItems();
		// Only flex items whose value is a non-null, non-empty set count as active, and the cast
		// throws if a value is not a Set.
		List<String> flexFields = flexFilterItems.stream().filter(x -> x.getValue() != null && !((Set)x.getValue()).isEmpty())
				.map(FilterItemInfo::getPropName).collect(Collectors.toList());
		if (flexFields.isEmpty()) {
			return srcAccountIds;
		} else {
			// The result is cached per thread under the filterField name alone.
			return (Collection<Object>) ThreadCache.get(filterField, () -> {
				IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
				Collection<Object> finalAccountIds = new ArrayList<>(64);
				try (DataSet dataSet = accFacadeService.queryAllSubordinateWithFlex(flexFields, filterField,
						qpRpt.getAllEntityOrgs(), qpRpt.getAccountTable(), qpRpt.getEndPeriod(),
						Collections.singletonList(new QFilter(filterField, "in", srcAccountIds)), null)) {
					dataSet.forEachRemaining(row -> finalAccountIds.add(row.get(filterField)));
				}
				return finalAccountIds;
			});
		}
	}

}
