// Stand-in for the module's distributed calculate-out main task, run by the scheduler: writes the
// main cal_task row, calculates the job's oldparams and ends the row A, or D when the check fails;
// an exception is posted in the "cal" app cache under the job's timestamp.
package kd.fi.calx.formplugin.calculate.out;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;

public class CalculateOutPartitionTask extends AbstractTask {
    @Override
    public void execute(RequestContext context, Map<String, Object> params) {
        DynamicObject mainTask = new DynamicObject("cal_task");
        mainTask.set("calnumber", params.get("calnumber"));
        mainTask.set("ismaintask", true);
        mainTask.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {mainTask});
        try {
            CalCulateOutParams param = JSONUtils.cast((String) params.get("oldparams"), CalCulateOutParams.class);
            param.setUpdateBalAtEnd((Boolean) params.get("isUpdateBalAtEnd"));
            CalculateOutService service = new CalculateOutService();
            service.calCulateOut(param);
            mainTask.set("status", "B".equals(service.getCheckStatus()) ? "D" : "A");
        } catch (Exception e) {
            AppCache.get("cal").put("calOutMainTaskError-" + params.get("timestamp"), String.valueOf(e.getMessage()));
        }
    }
}
