/*
 * Rejects rows whose accountnumber column holds the id of an account whose level is below the
 * report's begin level. The ids to reject are looked up once, in the constructor. When the filter
 * does not apply, id2Filter stays null and every row passes.
 */
package kd.fi.gl.report.accbalance;

import com.google.common.collect.Lists;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;

/**
 * 过滤级次低于起始级次的科目
 *
 */
public class AccBalTallLevelFilter extends FilterFunction {
	public static final String ACC_ID = "accountnumber";
	private Set<Long> id2Filter;

	public AccBalTallLevelFilter(MulOrgQPRpt qpRpt) {
		int accountBeginLevel = qpRpt.getAccountBeginLevel();
		// The filter applies only outside the qing entity, when leaf-only display is off, and when
		// the begin level is above 0.
		if(!"gl_rpt_accbalance_qing".equals(qpRpt.getEntityId())&&!qpRpt.isShowLeafAccount()&&accountBeginLevel>0){
			id2Filter = RptAccountServiceHelper.queryAccountIds2(Lists.newArrayList(qpRpt.getPorg()),
					qpRpt.getAccountTable(), qpRpt.getEndPeriod(), null, new QFilter("level","<",accountBeginLevel));
		}
	}

	@Override
	public boolean test(Row row) {
		return id2Filter == null || !id2Filter.contains(row.getLong(ACC_ID));
	}

}
