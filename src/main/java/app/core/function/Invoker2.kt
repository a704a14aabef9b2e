package app.core.function

/**
 * Parameters are contravariant and the result covariant, as in Kotlin's function types.
 */
interface Invoker2<in P1, in P2, out R> {
    public operator fun invoke(p1 : P1, p2 : P2) : R
}
