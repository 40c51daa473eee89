// Stand-in for the module's standard-cost and last-layer adjustment engine: logs each entry and
// material adjusted.
package kd.fi.calx.algox.diff;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DiffAllocServiceNew {
    private static final Log LOG = LogFactory.getLog(DiffAllocServiceNew.class);

    public void standCostDiffAdjust(DiffAllocParamter param) {
        adjust("standCostDiffAdjust", param);
    }

    public void negativeUnitPriceAdjustForLastLayer(DiffAllocParamter param) {
        adjust("negativeUnitPriceAdjustForLastLayer", param);
    }

    private void adjust(String step, DiffAllocParamter param) {
        param.getEntityEntry().forEach((key, entry) -> LOG.info("{} entry {} materials {}", step, key, entry.getMatIdSet()));
    }
}
