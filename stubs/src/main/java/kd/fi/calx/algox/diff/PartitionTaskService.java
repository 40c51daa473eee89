// Stand-in for the module's allocation task splitter. A synchronous call allocates in the calling
// thread and returns the id of the caller's own share; otherwise one scheduler job runs the
// allocation and its task id is returned with the caller's share id.
package kd.fi.calx.algox.diff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;

public class PartitionTaskService {
    private static final String OWN_SHARE_ID = "12321412";

    public Set<String> execute(Map<String, Object> paramMap) {
        Set<String> taskIds = new HashSet<>();
        taskIds.add(OWN_SHARE_ID);
        if (Boolean.TRUE.equals(paramMap.get("isSynchronous"))) {
            new DiffAllocService().alloc((DiffAllocParamter) paramMap.get("fixedParam"));
            return taskIds;
        }
        JobInfo job = new JobInfo();
        job.setName((String) paramMap.get("taskName"));
        job.setTaskDefineId((String) paramMap.get("taskdefineid"));
        job.setAppId((String) paramMap.get("appId"));
        job.setTaskClassname((String) paramMap.get("taskClass"));
        job.setParams(new HashMap<>(paramMap));
        taskIds.add(JobClient.dispatch(job));
        return taskIds;
    }
}
