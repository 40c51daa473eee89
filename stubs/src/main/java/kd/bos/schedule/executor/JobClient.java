// Stand-in for the host platform's scheduler: records a sch_task row for each job, runs the job's
// task class on a background thread with the job's params, and ends the row COMPLETED or FAILED.
package kd.bos.schedule.executor;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);

    private JobClient() {
    }

    public static String dispatch(JobInfo job) {
        DynamicObject task = new DynamicObject("sch_task");
        String taskId = String.valueOf(MemoryStore.nextId());
        task.set("id", taskId);
        task.set("name", job.getName());
        task.set("status", "RUNNING");
        task.set("runtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});
        Thread thread = new Thread(() -> {
            try {
                AbstractTask runner = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                runner.execute(RequestContext.get(), job.getParams());
                task.set("status", "COMPLETED");
            } catch (Throwable e) {
                LOG.error("task " + taskId + " failed", e);
                task.set("status", "FAILED");
            }
        }, "sch-task-" + taskId);
        thread.start();
        return taskId;
    }
}
