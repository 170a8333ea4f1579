/*
 * Drives ThinClientUserManager against an in-memory UserModel. Each test changes the model or
 * fires its signals as the host would, then checks the manager's users, lead, followers and the
 * notifications recorded on the project. JUnit makes a new instance per test, so each test starts
 * with a fresh model and manager, with Host, me and ann already joined.
 */
package com.intellij.cwm.frontend.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.reactive.*
import com.jetbrains.thinclient.unattendedHost.*
import java.awt.EventQueue
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ThinClientUserManagerTest {
  private val project = Project()
  private val model = UserModel()
  private val manager = ThinClientUserManager(project)
  /**
   * Property initializers run in order, so model exists before these users are added. All three
   * are in the model before init binds the manager.
   */
  private val host = user("Host")
  private val me = user("me")
  private val ann = user("ann")
  private val nobody = RdUserId("nobody")

  init {
    // Set before binding so the manager can take the user with id me as this client. It is global
    // state shared by all tests.
    ClientId.ownValue = "me"
    manager.bindWithModel(model)
  }

  private fun user(id: String) = RdUserModel(RdUserId(id), id, 0).also {
    model.userProperties[it.userId] = RdUserProperties(Property(true))
    model.users[it.userId] = it
  }

  /**
   * Records each value later fired on signal. The lifetime never terminates, so the listener stays
   * for the whole test.
   */
  private fun <T> fired(signal: Signal<T>) = ArrayList<T>().also { signal.advise(Lifetime(), it::add) }

  @Test
  fun `users and followers join, connect and leave`() {
    // The name holds a control character, and the expected list shows it stripped to Bob, while
    // the id keeps it.
    val bob = user("B\u0007ob")
    assertEquals(listOf("Host", "me", "ann", "Bob"), manager.connectableUsers.map { it.user.name })
    assertEquals(me, manager.me.value)
    assertEquals(bob, manager.getUserById(bob.userId))
    // The model's flag is expected to reach the wrapper at index 3, the fourth user to join.
    manager.getUserProperties(bob)!!.connected.value = false
    assertFalse(manager.connectableUsers[3].connected.value)
    model.followers.add(bob.userId)
    assertEquals(listOf(bob), manager.followersList)
    model.users.remove(bob.userId)
    model.followers.remove(bob.userId)
    assertEquals(3, manager.connectableUsers.size)
    assertTrue(manager.followersList.isEmpty())
    // A follower id with no matching user is expected to make the manager throw.
    assertThrows<IllegalStateException> { model.followers.add(nobody) }
    // Returns only after every task queued earlier on the event queue has run, so work posted with
    // invokeLater is done before the check.
    EventQueue.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
  }

  @Test
  fun `incoming requests and retargets`() {
    // An unforced request shows one notification with a single Follow action, and performing it
    // makes ann the lead.
    model.followingRequest.fire(RdUserFollowingRequest(ann.userId, false))
    project.notifications.single().actions.single().actionPerformed(AnActionEvent())
    assertEquals(ann, manager.lead.value)
    model.stopFollowingRequest.fire(me.userId)
    assertNull(manager.lead.value)
    assertEquals(2, project.notifications.size)
    // A forced request sets the lead without a notification, so the retarget message below is the
    // third, at index 2.
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, true))
    assertEquals(host, manager.lead.value)
    assertThrows<IllegalStateException> { model.followingRequest.fire(RdUserFollowingRequest(nobody, false)) }
    assertThrows<IllegalStateException> { model.stopFollowingRequest.fire(ann.userId) }
    model.followingRetarget.fire(RdUserFollowingRetarget(host, ann))
    assertEquals("You stopped following Host and now follow ann", project.notifications[2].content)
  }

  @Test
  fun `own following and requests`() {
    val sent = fired(model.followingRequest)
    manager.startFollowing(ann)
    // The manager's own listeners ignore these: the unknown id does not throw, and the stop
    // request for me leaves the lead at ann. Only this request appears in sent, because
    // startFollowing fires none.
    manager.requestFollowing(RdUserModel(nobody, "", 0), false)
    manager.requestStopFollowing(me)
    assertEquals(listOf(RdUserFollowingRequest(nobody, false)), sent)
    assertEquals(ann, manager.lead.value)
    assertTrue(project.notifications.isEmpty())
    // Clears the followed id in the model but keeps ann as recentLead.
    manager.stopFollowing()
    assertNull(model.follow.value)
    assertEquals(ann, manager.recentLead.value)
  }

  @Test
  fun `user actions`() {
    val jumps = fired(model.jumpTo)
    // Without a remote-control session only the jump action exists, and it fires model.jumpTo with
    // ann's id.
    manager.createUserActions(ann).single().actionPerformed(AnActionEvent())
    assertEquals(listOf(ann.userId), jumps)
    val session = RemoteControlSession()
    val kicks = fired(session.kick)
    val control = ThinClientUnattendedHostControlHost.instance.session
    // Once a session is reachable, the host gets just one action, while ann's third action kicks
    // her.
    control.value = UnattendedHostConnection(UnattendedHostModel().apply { this.session.value = session })
    assertEquals(1, manager.createUserActions(host).size)
    manager.createUserActions(ann)[2].actionPerformed(AnActionEvent())
    assertEquals(listOf(ann.userId), kicks)
    // The singleton and the system property are process-wide, so both are reset for later tests.
    control.value = null
    System.setProperty("frontend.controller", "true")
    assertTrue(manager.createUserActions(ann).isEmpty())
    System.clearProperty("frontend.controller")
  }
}
