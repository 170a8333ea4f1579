// Stand-in for the IDE platform's frontend process info: the controller frontend is chosen by a system property
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  fun isController() = System.getProperty("frontend.controller").toBoolean()
}
