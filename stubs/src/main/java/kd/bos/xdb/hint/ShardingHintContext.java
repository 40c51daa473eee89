// Stand-in for the host platform's sharding hint: a plain handle that lets the code run; the one
// in-memory database has no shards to route to.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    private ShardingHintContext() {
    }

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
        }
    }
}
