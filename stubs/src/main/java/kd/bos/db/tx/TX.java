// Stand-in for the host platform's transaction factory: each handle is one transaction.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
