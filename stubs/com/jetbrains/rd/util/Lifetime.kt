// Stand-in for the reactive library's lifetimes: what is bound to a lifetime is undone when it terminates
package com.jetbrains.rd.util

class Lifetime {
  private val terminations = ArrayList<() -> Unit>()
  private var isAlive = true

  fun onTermination(action: () -> Unit) {
    if (isAlive) terminations += action else action()
  }

  fun createNested() = Lifetime().also { onTermination(it::terminate) }

  fun terminate() {
    if (!isAlive) return
    isAlive = false
    terminations.asReversed().toList().forEach { it() }
    terminations.clear()
  }
}

fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  check(value !in this) { "$value is already in the collection" }
  add(value)
  lifetime.onTermination { remove(value) }
}
