/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a join in the making. on() adds a key
 * pair (several calls make a composite key; null keys match nothing), select() chooses the result
 * columns, finish() builds the set. Each call returns this join.
 */
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Items over both sides' fields; a name found on both sides means the left one. */
    JoinDataSet select(String... items);

    /**
     * Items over the left fields, then items over the right fields (null: none from that side); an
     * unmatched side reads as all nulls.
     */
    JoinDataSet select(String[] leftItems, String[] rightItems);

    DataSet finish();
}
