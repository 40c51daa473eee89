/*
 * Declares balance recalculation for a cost account, period and material set, done in batches, for
 * purchase differences, by task, or from another system's map.
 */
package kd.fi.calx.mservice.api;

import java.util.Map;
import java.util.Set;

/**
 * 余额重算服务
 */
public interface IReCalcBalanceService {

    void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Object> matIds);

    void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Object> matIds);

    void recalCalcBalanceByTask(Long costAccountId, Long periodId, Set<Long> matIds);

    void reCalBalByOtherSys(Map<String, Object> bizRangeParam);
}
