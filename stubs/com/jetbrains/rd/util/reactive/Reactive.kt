// Stand-in for the reactive library: signals, properties and viewable collections
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Lifetime

class Signal<T> {
  private val listeners = ArrayList<(T) -> Unit>()

  fun fire(value: T) = listeners.toList().forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    listeners += handler
    lifetime.onTermination { listeners -= handler }
  }
}

class Property<T>(initial: T) {
  private val changes = Signal<T>()
  var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  fun set(value: T) {
    this.value = value
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K : Any, V : Any> {
  private val map = LinkedHashMap<K, V>()
  private val changes = Signal<Pair<K, V?>>()
  val entries
    get() = map.entries

  operator fun get(key: K) = map[key]

  operator fun set(key: K, value: V) {
    map[key] = value
    changes.fire(key to value)
  }

  fun remove(key: K) = map.remove(key)?.also { changes.fire(key to null) }

  // Each entry gets a lifetime nested in the view's, ended when the entry is removed or replaced
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, Lifetime>()
    val onChange = { (key, value): Pair<K, V?> ->
      entryLifetimes.remove(key)?.terminate()
      if (value != null) handler(lifetime.createNested().also { entryLifetimes[key] = it }, key, value)
    }
    map.toList().forEach(onChange)
    changes.advise(lifetime, onChange)
  }
}

class ViewableList<T> : AbstractMutableList<T>() {
  private val list = ArrayList<T>()
  private val changes = Signal<Triple<Int, T, Boolean>>()
  override val size: Int
    get() = list.size

  override fun get(index: Int) = list[index]

  override fun add(index: Int, element: T) {
    list.add(index, element)
    changes.fire(Triple(index, element, true))
  }

  override fun removeAt(index: Int) = list.removeAt(index).also { changes.fire(Triple(index, it, false)) }

  /**
   * Here a replacement fires a removal and then an addition, so views end the old element's
   * lifetime and start a new one. The rd library's list fires a single update event instead.
   */
  override fun set(index: Int, element: T) = removeAt(index).also { add(index, element) }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val elementLifetimes = ArrayList<Lifetime>()
    val onChange = { (index, element, added): Triple<Int, T, Boolean> ->
      if (added) {
        handler(lifetime.createNested().also { elementLifetimes.add(index, it) }, index, element)
      } else {
        elementLifetimes.removeAt(index).terminate()
      }
    }
    list.forEachIndexed { index, element -> onChange(Triple(index, element, true)) }
    changes.advise(lifetime, onChange)
  }
}
