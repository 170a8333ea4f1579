// Stand-in for the IDE platform's application: its UI thread is AWT's event dispatch thread
package com.intellij.util

import java.awt.EventQueue

class Application {
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

val application = Application()
