/*
 * Stand-in for the platform's data set engine (kd.bos.algo): builds a RowMeta from names and types.
 */
package kd.bos.algo;

public class RowMetaFactory {

    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] dataTypes) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], dataTypes[i]);
        }
        return new RowMeta(fields);
    }
}
