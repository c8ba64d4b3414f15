/*
 * Stand-in for the platform's sharding layer (kd.bos.xdb): a sharding hint for one table. The
 * stand-in store is not sharded, so the hint only holds its conditions; closing it is harmless.
 */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    public String getTable() {
        return table;
    }

    public HintCondition[] getConditions() {
        return conditions.clone();
    }

    @Override
    public void close() {
    }
}
