/*
 * Declares the difference-allocation service: allocating by common and per-range parameters, a
 * costing variant, deleting allocation bills, counting pending balance updates, and checking or
 * deleting bills before a recalculation.
 */
package kd.fi.calx.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 差异分摊服务
 */
public interface IDiffAlloc {

    void diffAlloc(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void diffAllocForCal(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void deleteDiffBill(Map<String, Object> params);

    Integer getBalIsUpdating(Map<String, Object> params);

    Map<String, String> diffReCalculateCheck(Map<String, Object> checkParam);

    Map<String, String> diffReCalculateDelBill(Map<String, Object> bizRange);
}
