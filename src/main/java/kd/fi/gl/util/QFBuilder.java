package kd.fi.gl.util;

/**
 * Collects the conditions of an entity query one by one; all of them must hold (they are handed to
 * the query as one QFilter array). The general ledger's name for the base-data module's builder.
 */
public class QFBuilder extends kd.fi.bd.util.QFBuilder {

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        super(property, cp, value);
    }
}
