// Stand-in for the module's calculate-out form dispatcher: builds the run from the saved form,
// with the form's own ranges, and calculates it with the engine stand-in.
package kd.fi.calx.formplugin.calculate.out;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.helper.CalculateParamHelper;

public class CalculateOutCostTaskDispatcher {
    private final DynamicObject calOutDyc;
    private Long querySchemeId;

    public CalculateOutCostTaskDispatcher(DynamicObject calOutDyc) {
        this.calOutDyc = calOutDyc;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public void dispatch() {
        new CalculateOutService().calCulateOut(CalculateParamHelper.buildDistributedParam(true, false, calOutDyc, querySchemeId));
    }
}
