// Stand-in for the module's previous-period cost-out adjustment: saves one
// cal_costadjust_review row per material.
package kd.fi.calx.algox.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class GPAPrevCostOutAdjustUtils {
    private GPAPrevCostOutAdjustUtils() {
    }

    public static void processRange(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId, Long calOrgId,
            Long costAdjustId) {
        for (Long material : materialSet) {
            DynamicObject review = new DynamicObject("cal_costadjust_review");
            review.set("period", period);
            review.set("material", material);
            review.set("costaccount", costaccountId);
            review.set("calrange", calRangeId);
            review.set("calorg", calOrgId);
            review.set("costadjust", costAdjustId);
            SaveServiceHelper.save(new DynamicObject[] {review});
        }
    }
}
