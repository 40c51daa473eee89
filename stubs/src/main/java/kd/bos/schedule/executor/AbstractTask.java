// Stand-in for the host platform's scheduler task type: the scheduler runs a job's task class
// through this.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> params);
}
