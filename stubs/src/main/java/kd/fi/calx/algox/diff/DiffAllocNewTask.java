// Stand-in for the module's allocation task, run by the scheduler: allocates the job's fixedParam.
package kd.fi.calx.algox.diff;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class DiffAllocNewTask extends AbstractTask {
    @Override
    public void execute(RequestContext context, Map<String, Object> params) {
        new DiffAllocService().alloc((DiffAllocParamter) params.get("fixedParam"));
    }
}
