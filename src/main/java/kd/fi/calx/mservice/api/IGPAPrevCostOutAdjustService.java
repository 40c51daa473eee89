/*
 * Declares generating outbound cost-adjustment review rows per material for one period, account,
 * range, organization and adjustment.
 */
package kd.fi.calx.mservice.api;

import java.util.Set;

/**
 * 国内调整法期间结转生成出库成本调整复核单服务
 */
public interface IGPAPrevCostOutAdjustService {

    void genPrevCostOutAdjust(Long period, Set<Long> materialSet, Long costaccountId,
            Long calRangeId, Long calOrgId, Long costAdjustId);
}
