// Stand-in for the host platform's transaction handle: a plain handle that lets the code run;
// statements commit as they run.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
