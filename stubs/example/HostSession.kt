// Example: plays the host's part (the IDE creates the manager, the session hands it the protocol model) in a short session
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.unattendedHost.*
import java.awt.EventQueue

fun main() {
  val project = Project()
  val manager = ThinClientUserManager(project)
  val model = UserModel()
  val session = RemoteControlSession()
  fun join(id: String) = RdUserModel(RdUserId(id), id, 0).also {
    model.userProperties[it.userId] = RdUserProperties(Property(true))
    model.users[it.userId] = it
  }
  fun step(title: String, action: () -> Unit) {
    println("== $title")
    action()
    EventQueue.invokeAndWait {}
    println("  users ${manager.connectableUsers.map { it.user.name + "/" + it.connected.value }}, me ${manager.me.value?.name}, " +
            "lead ${manager.lead.value?.name}, followers ${manager.followersList.map { it.name }}, on ${manager.sessionEnabledProperty.value}")
    project.notifications.forEach { println("  shown: ${it.content}") }
    project.notifications.clear()
  }
  model.jumpTo.advise(Lifetime()) { println("  jump to $it") }
  session.kick.advise(Lifetime()) { model.users.remove(it) }
  ClientId.ownValue = "Me"
  val host = join("Host")
  lateinit var ann: RdUserModel
  step("bind, Me and An\\u0007n join, Ann is offline, the host follows Me") {
    manager.bindWithModel(model)
    join("Me")
    ann = join("An\u0007n")
    model.userProperties[ann.userId]!!.connected.value = false
    model.followers.add(host.userId)
  }
  step("the host asks Me to follow it: accepted") {
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
    project.notifications[0].actions[0].actionPerformed(AnActionEvent())
  }
  step("the host asks Me to stop") { model.stopFollowingRequest.fire(RdUserId("Me")) }
  step("Me follows Ann, retargeted to the host") {
    manager.startFollowing(ann)
    model.follow.value = host.userId
    model.followingRetarget.fire(RdUserFollowingRetarget(ann, host))
  }
  step("remote control: Me jumps to Ann, kicks her") {
    ThinClientUnattendedHostControlHost.instance.session.value =
      UnattendedHostConnection(UnattendedHostModel().apply { this.session.value = session })
    manager.createUserActions(ann).forEach { it.actionPerformed(AnActionEvent()) }
  }
}
