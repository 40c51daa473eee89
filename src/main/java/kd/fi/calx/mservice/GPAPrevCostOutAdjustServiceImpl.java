package kd.fi.calx.mservice;

import java.util.Set;

import kd.fi.calx.algox.helper.GPAPrevCostOutAdjustUtils;
import kd.fi.calx.mservice.api.IGPAPrevCostOutAdjustService;

/**
 * 国内调整法期间结转生成出库成本调整复核单实现类.
 */
public class GPAPrevCostOutAdjustServiceImpl implements IGPAPrevCostOutAdjustService {

    /**
     * 根据核算账簿、物料范围、期间生成出库成本调整复核单
     *
     * @param period 期间
     * @param materialSet 物料集合范围
     * @param costaccountId 核算账簿id
     * @param calRangeId 核算范围id
     * @param calOrgId 核算组织id
     * @param costAdjustId 成本调整id
     */
    @Override
    public void genPrevCostOutAdjust(Long period, Set<Long> materialSet, Long costaccountId,
            Long calRangeId, Long calOrgId, Long costAdjustId) {
        // Delegates unchanged to processRange, passing the arguments in the same order with no
        // checks or defaults applied here.
        GPAPrevCostOutAdjustUtils.processRange(period, materialSet, costaccountId, calRangeId, calOrgId, costAdjustId);
    }


}
