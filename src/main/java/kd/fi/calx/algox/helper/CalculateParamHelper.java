/*
 * Builds outbound calculation parameters from a calculation form record. The report, error-report,
 * group-account and end-date settings are copied, then one entry is added per entryentity row,
 * keyed by that row's cost account and calculation range ids.
 */
package kd.fi.calx.algox.helper;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobType;
import kd.fi.calx.algox.CalCulateOutParams;

/**
 * 出库核算参数构建
 */
public class CalculateParamHelper {

    /**
     * 由出库核算表单构建参数；并行时分录不合并物料（addEntryNoHandle）
     */
    public static CalCulateOutParams buildDistributedParam(boolean isBizCall, boolean isConcurrency, DynamicObject calOutDyc, Long schemeId) {
        CalCulateOutParams param = new CalCulateOutParams();
        param.setWriteRpt(calOutDyc.getBoolean("writerpt"));
        param.setWriteErrRpt(calOutDyc.getBoolean("writeerrrpt"));
        param.setCalGroupAcct(calOutDyc.getBoolean("calgroupacct"));
        param.setCostatenddateenable(calOutDyc.getBoolean("costatenddateenable"));
        param.setCostatenddate(calOutDyc.getDate("costatenddate"));
        for (DynamicObject row : calOutDyc.getDynamicObjectCollection("entryentity")) {
            Long costAccountId = row.getDynamicObject("costaccount").getLong("id");
            Long calRangeId = row.getDynamicObject("calrange").getLong("id");
            // Each row passes a new empty set, so entries start with no materials either way. In
            // concurrent mode a repeated account/range pair takes the later row's fresh set;
            // otherwise the sets are merged.
            if (isConcurrency) {
                param.addEntryNoHandle(costAccountId, calRangeId, new HashSet<>(16));
            } else {
                param.addEntry(costAccountId, calRangeId, new HashSet<>(16));
            }
        }
        return param;
    }

    public static JobType getJobType() {
        return JobType.REALTIME;
    }
}
