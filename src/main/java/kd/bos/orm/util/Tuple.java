/*
 * Pairs two values of independent types in public final fields, set once by the constructor;
 * either may be null, since nothing checks them.
 */
package kd.bos.orm.util;

/**
 * 二元组
 */
public class Tuple<S1, S2> {
    /**
     * 组件1
     */
    public final S1 item1;
    /**
     * 组件2
     */
    public final S2 item2;
    
    /**
     * 工厂函数
     */
    public static <S1, S2> Tuple<S1, S2> create(S1 item1, S2 item2) {
        // Lets callers skip writing the type arguments, which are inferred from the two values
        // passed.
        return new Tuple<S1, S2>(item1, item2);
    }
    
    public Tuple(S1 item1, S2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
