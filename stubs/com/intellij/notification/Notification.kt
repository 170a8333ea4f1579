// Stand-in for the IDE platform's notification balloon: showing it adds it to the project's list
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

class Notification(val content: String) {
  val actions = ArrayList<AnAction>()

  fun addAction(action: AnAction) = apply { actions += action }

  fun notify(project: Project) {
    project.notifications += this
  }
}
