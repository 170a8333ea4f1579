/*
 * Keeps the client-side view of a shared session's users. Each registered user is wrapped with a
 * connected flag and added to a list. The user whose id matches this client's own id becomes me
 * until that user's lifetime ends. Subclasses supply jumping and per-user properties, and the base
 * class offers a jump action for each user unless actions are disallowed.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

// The host joins the session under this client id
fun RdUserModel.isHost() = userId.clientIdValue == "Host"

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

abstract class UserManager(val project: Project) {
  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = ArrayList<RdUserModel>()
  val leadProperty = Property<RdUserModel?>(null)
  val lead
    get() = leadProperty
  val me = Property<RdUserModel?>(null)
  var recentLead = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  open val cwmActionsAllowed: Boolean
    get() = true

  // The user with this client's own id is me
  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // addUnique throws if the wrapper is already listed, and it takes the entry out again when
    // lifetime terminates.
    connectableUsers.addUnique(lifetime, ConnectableUser(user))
    if (user.userId.clientIdValue == ClientId.ownValue) {
      me.value = user
      // Resets me when this user's lifetime ends, so me stays null while this client has no
      // registered user.
      lifetime.onTermination { me.value = null }
    }
  }

  abstract fun jumpTo(user: RdUserModel)

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // cwmActionsAllowed is open, so a subclass can withhold every user action, jump included.
    if (!cwmActionsAllowed) return emptyList()
    return listOf(object : AnAction("Jump to ${user.name}") {
      override fun actionPerformed(e: AnActionEvent) = jumpTo(user)
    })
  }
}
