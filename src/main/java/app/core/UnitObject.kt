package app.core

/**
 * 做成 object（单例），toString() 固定返回 "kotlin.Unit"。
 */
object UnitObject {
    override fun toString(): String = "kotlin.Unit"
}
