/*
 * Recalculates balances for the cost records of one cost account in one period, optionally limited
 * to given materials. reCalBalByOtherSys queries the matching cal_costrecord_subentity ids and
 * sends them in batches to BalanceInvokeHelper.updateBalance. It then waits on every flag the
 * batches return. The three batch and task methods return at once when
 * CalBalanceModelHelper.isNewBalance is true.
 */
package kd.fi.calx.mservice;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.mservice.api.IReCalcBalanceService;

public class ReCalcBalanceServiceImpl implements IReCalcBalanceService {
	
	private static Log log = LogFactory.getLog(ReCalcBalanceServiceImpl.class);

	@Override
    public void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Object> matIds) {
        if (CalBalanceModelHelper.isNewBalance()) {
            // 新结存模式下直接返回
            return;
        }
    }

    @Override
    public void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Object> matIds) {
        if (CalBalanceModelHelper.isNewBalance()) {
            // 新结存模式下直接返回
            return;
        }
    }

    @Override
    public void recalCalcBalanceByTask(Long costAccountId, Long periodId, Set<Long> matIds) {
        if (CalBalanceModelHelper.isNewBalance()) {
            return;
        }
    }

	@Override
	public void reCalBalByOtherSys(Map<String, Object> bizRangeParam) {
		long startTime = System.currentTimeMillis();
		log.info("recalCalcBalance_service_start");
		// Without a costaccount or periodId it returns; the start log is written, but the end log
		// is not.
		if (bizRangeParam.get("costaccount") == null || bizRangeParam.get("periodId") == null) {
			return;
		}
		Long costAccountId = (Long) bizRangeParam.get("costaccount");
		Long periodId = (Long) bizRangeParam.get("periodId");
		// Records are kept when their bookdate falls between the period's start and end dates,
		// both bounds inclusive.
		Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
		Set<Object> materialIds = bizRangeParam.get("matIds") == null ? new HashSet<Object>()
				: (Set<Object>) bizRangeParam.get("matIds");
		QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
		filter.and("bookdate", ">=", dates[0]);
		filter.and("bookdate", "<=", dates[1]);
		// An empty or absent matIds set adds no material condition, so all materials of the
		// account and period are included.
		if (!materialIds.isEmpty()) {
			filter.and("entry.material.id", "in", materialIds);
		}
		// Initial bills and split-created records are excluded.
		filter.and("isinitbill", "=", Boolean.FALSE);
		filter.and("issplitcreate", "=", Boolean.FALSE);
		try (DataSet costRecordIdsData = QueryServiceHelper.queryDataSet(
				"kd.fi.calx.mservice.ReCalcBalanceServiceImpl.recalCalcBalance",
				"cal_costrecord_subentity", "id", filter.toArray(), null)) {

			Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
			Integer THREAD_COUNT = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT);
			// The flush threshold is the batch size times the thread count; a batch size of 500
			// with 4 threads sends 2000 ids per updateBalance call.
			Set<Long> partSet = new HashSet<Long>(BALUPDATE_BATCHSIZE * THREAD_COUNT);
			Set<String> balUpdateOpFlags = new HashSet<String>(16);
			for (Row row : costRecordIdsData) {
				partSet.add(row.getLong("id"));
				if (partSet.size() >= BALUPDATE_BATCHSIZE * THREAD_COUNT) {
					balUpdateOpFlags.addAll(new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
					partSet.clear();
				}
			}
			// Sends the final partial batch, which is smaller than the threshold.
			if (!partSet.isEmpty()) {
				balUpdateOpFlags.addAll(new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
			}
			// Blocks until every flag collected from all batches has finished updating cal_bal.
			new BalanceInvokeHelper().waitingBalUpdate("cal_bal", balUpdateOpFlags);
		}
		log.info("recalCalcBalance_service_end:" + (System.currentTimeMillis() - startTime) + "ms");
	}
}
