// Stand-in for the host platform's data set engine. Nothing here caches data sets across
// calls, so removing a cached data set has nothing to release.
package kd.bos.algo;

public final class Algo {
    private Algo() {
    }

    public static void removeCacheDataSet(String id) {
    }
}
