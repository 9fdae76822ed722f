// Stand-in for kotterknife (view binding by delegated property, never published to Maven):
// Activity.bindView only.
package kotterknife

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Looks the view up on first read, after setContentView, and keeps it.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = BoundView(id)

private class BoundView<V : View>(private val id: Int) : ReadOnlyProperty<Activity, V> {
    private var view: V? = null

    override fun getValue(thisRef: Activity, property: KProperty<*>): V {
        return view ?: (thisRef.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found."))
            .also { view = it }
    }
}
