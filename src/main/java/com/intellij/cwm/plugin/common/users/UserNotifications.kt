/*
 * Asks the user, through a notification with a Follow button, whether to follow another user, and
 * reports when following moved from one user to another.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // A forced request skips the notification and runs onAccept at once. Otherwise onAccept runs
    // only when Follow is pressed, which may never happen.
    if (force) return onAccept()
    Notification("${user.name} asks you to follow them").addAction(object : AnAction("Follow") {
      override fun actionPerformed(e: AnActionEvent) = onAccept()
    }).notify(project)
  }

  fun showFollowingRetargetNotification(project: Project, from: RdUserModel, to: RdUserModel) =
    Notification("You stopped following ${from.name} and now follow ${to.name}").notify(project)
}
