/*
 * Declares the session's user protocol data: users and their properties keyed by id, follower ids,
 * the id this client follows, and signals for follow, stop, retarget and jump requests. The data
 * classes compare by value, so equal ids from different messages match as map keys.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties(val connected: Property<Boolean>)

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

// The session's user protocol model, shared with the host
class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  /**
   * Null means this client follows nobody.
   */
  val follow = Property<RdUserId?>(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}
