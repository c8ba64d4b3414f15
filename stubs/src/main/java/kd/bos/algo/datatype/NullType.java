/*
 * Stand-in for the platform's data set engine (kd.bos.algo): the type of a column that only holds
 * nulls (a null literal, addNullField). It takes the other side's type when unioned.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NullType extends DataType {

    private static final long serialVersionUID = 1L;

    public NullType() {
        super("Null", Object.class);
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
