/*
 * Holds two values of unrelated types in public final fields, set once by the constructor.
 */
package kd.bos.orm.util;

/**
 * Immutable pair.
 */
public class ORMTuple<T1, T2> {
    public final T1 t1;

    public final T2 t2;

    public ORMTuple(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
