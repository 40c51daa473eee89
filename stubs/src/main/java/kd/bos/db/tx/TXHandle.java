// Stand-in for the host platform's transaction handle: one transaction on the stand-in database's
// connection; close commits it, or rolls it back when it was marked for rollback.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        DB.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.end(rollback);
    }
}
