// Stand-in for Anko's AnkoInternals: starts an activity for a result with its extras given as key/value pairs (kotlin.Pair).
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Intent
import java.io.Serializable

object AnkoInternals {
    fun internalStartActivityForResult(
            act: Activity, activity: Class<out Activity>, requestCode: Int, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(act, activity)
        for (param in params) {
            val value = param.second
            // Anko also puts Bundle, Parcelable and non-String CharSequence values, which throw
            // here unless they are Serializable.
            when (value) {
                null -> intent.putExtra(param.first, null as Serializable?)
                is Int -> intent.putExtra(param.first, value)
                is String -> intent.putExtra(param.first, value)
                is Serializable -> intent.putExtra(param.first, value)
                else -> throw IllegalArgumentException("Intent extra ${param.first} has wrong type ${value.javaClass.name}")
            }
        }
        act.startActivityForResult(intent, requestCode)
    }
}
