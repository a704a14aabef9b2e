package app.core.function

/**
 * Same variance rules as Invoker2, with three parameters.
 */
public interface Invoker3<in P1, in P2, in P3, out R>{
    public operator fun invoke(p1 : P1, p2 : P2, p3 : P3) : R
}
