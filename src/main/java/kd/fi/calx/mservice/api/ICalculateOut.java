/*
 * Declares the outbound-costing service. It runs from common parameters plus per-range maps,
 * either plainly or returning a result map, or from a saved cal_calculateout form with extra
 * parameters.
 */
package kd.fi.calx.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 出库核算服务
 */
public interface ICalculateOut {

    void calculateOut(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) throws KDBizException;

    Map<Object, Object> calculateOutForResult(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam);

    void calculateOutDyc(DynamicObject calOutDyc, Map<String, Object> cusParamMap);
}
