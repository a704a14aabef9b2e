package app.core

import java.io.Serializable

class PairHolder<out A, out B>(public val first: A, public val second: B) : Serializable {

    public override fun toString(): String = "($first, $second)"

    public override fun equals(other: Any?): Boolean {
        return (this === other) || (other is PairHolder<*, *>) && (first == other.first) && (second == other.second)
    }

    /**
     * Null components hash as 0, so holders that are equal always get equal hashes.
     */
    public override fun hashCode(): Int = 31 * (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)
}
