package ly.img.android.pesdk.utils

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Delegate that creates its value at first use and again whenever isInvalid(value). */
class SingletonReference<T>(
  private val create: () -> T,
  private val isInvalid: (T) -> Boolean
) : ReadOnlyProperty<Any?, T> {
  private var made = false
  private var value: T? = null

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  override fun getValue(thisRef: Any?, property: KProperty<*>): T {
    // The made flag tells an uncreated value from a created null; isInvalid is only asked after
    // the first creation.
    if (!made || isInvalid(value as T)) {
      value = create()
      made = true
    }
    return value as T
  }
}
