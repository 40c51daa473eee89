// Stand-in for the host platform's cross-application service call. The target service belongs to
// another application, so the call is recorded and logged, and answers null.
package kd.bos.servicehelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DispatchServiceHelper {
    private static final Log LOG = LogFactory.getLog(DispatchServiceHelper.class);
    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();

    private DispatchServiceHelper() {
    }

    /** Each recorded call: cloud id, app id, service name, method name, then the arguments. */
    public static List<Object[]> getCalls() {
        return CALLS;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CALLS.add(new Object[] {cloudId, appId, serviceName, methodName, params});
        LOG.info("invokeBizService {}.{}.{}.{} {}", cloudId, appId, serviceName, methodName, java.util.Arrays.deepToString(params));
        return null;
    }
}
