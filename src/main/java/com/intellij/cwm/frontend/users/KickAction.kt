/*
 * Builds a menu action labelled with the user's name that, when performed, fires the
 * remote-control session's kick signal with that user's id.
 */
package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.RemoteControlSession

fun createKickAction(session: RemoteControlSession, user: RdUserModel): AnAction = object : AnAction("Kick ${user.name}") {
  override fun actionPerformed(e: AnActionEvent) = session.kick.fire(user.userId)
}
