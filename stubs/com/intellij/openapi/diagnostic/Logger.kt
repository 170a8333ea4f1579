// Stand-in for the IDE platform's logger, on java.util.logging: debug is level FINE
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  val isDebugEnabled
    get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)

  companion object {
    fun getInstance(owner: Class<*>) = Logger(java.util.logging.Logger.getLogger(owner.name))
  }
}
