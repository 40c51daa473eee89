// Stand-in for the module's balance update service: records and logs each update of cost records
// with a new operation flag, and logs the wait for those flags.
package kd.fi.calx.algox.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.balance.BalanceSourceEnum;

public class BalanceInvokeHelper {
    private static final Log LOG = LogFactory.getLog(BalanceInvokeHelper.class);
    private static final List<Set<Long>> UPDATES = new CopyOnWriteArrayList<>();

    /** The id sets of every updateBalance call, in call order. */
    public static List<Set<Long>> getUpdates() {
        return UPDATES;
    }

    public Set<String> updateBalance(Set<Long> ids, BalanceSourceEnum source) {
        UPDATES.add(new HashSet<>(ids));
        String opFlag = UUID.randomUUID().toString();
        LOG.info("updateBalance {} ids from {}: {} -> {}", ids.size(), source, ids, opFlag);
        return Collections.singleton(opFlag);
    }

    public void waitingBalUpdate(String balanceEntity, Set<String> opFlags) {
        LOG.info("waitingBalUpdate {} {}", balanceEntity, opFlags);
    }
}
