/*
 * Stand-in for the platform's sharding layer (kd.bos.xdb): a sharding hint for one table. The
 * stand-in store is not sharded, so the hint changes nothing; closing it is harmless.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    /** A hint for that table under those conditions; the stand-in store has no shards to pick. */
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
    }
}
