/*
 * Stand-in for the platform's triple type (kd.bos.dataentity): three values read as item1, item2
 * and item3.
 */
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<T1, T2, T3> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final T1 item1;
    public final T2 item2;
    public final T3 item3;

    public ThreeTuple(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
