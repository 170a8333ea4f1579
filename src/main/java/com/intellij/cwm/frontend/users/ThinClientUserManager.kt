/*
 * Keeps the frontend's view of session users in step with a shared UserModel. bindWithModel
 * subscribes to the model's users, followers, follow state and request signals, and feeds each
 * change into the base UserManager's collections and properties. Outgoing calls such as jumpTo,
 * startFollowing, requestFollowing and requestStopFollowing write to or fire on the same model, so
 * bindWithModel must run before any of them. Follow requests from other users are turned into a
 * notification that calls startFollowing when accepted. Log and error texts come from a companion
 * string table that is decoded on first use and cached per slot.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {

  // Actions are allowed on every frontend except the controller one
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController()

  /**
   * Set only by bindWithModel. Any member that reads it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    // Assigned before any view or advise is registered, because those callbacks can fire at once
    // and read model.
    model = userModel

    // For each connectable user, the model's connected flag flows into that user's own flag for as
    // long as connectableUserLt lives. A user with no properties entry at that moment is skipped
    // and never bound.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }
    // Every model user is registered in sanitized form under its own lifetime, so the entry ends
    // when the user leaves the model.
    model.users.view(serviceLifetime) { lt, _, rdUserModel ->
      registerUser(lt, sanitizeUser(rdUserModel))
    }
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val salt = 59647737108347L.toInt()
      // A follower id missing from model.users is treated as an inconsistent model and raises an
      // error instead of being skipped.
      val user = model.users[userId]
                 ?: error(decryptString(-768725550 - -22091, 768725550 - 25919, salt) + userId +
                          decryptString(-768725550 - -22064, 768725550 - 23014, salt))
      if (logger.isDebugEnabled) {
        logger.debug(decryptString(-768725550 - -22065, -768725550 + 41638, salt) + user.userId.clientIdValue +
                     decryptString(-768725550 - -22062, 768725550 - 22624, salt) + user.name)
      }
      // The follower is tied to lt, so it is kept only as long as its entry exists in
      // model.followers.
      followersList.addUnique(lt, user)
    }
    model.follow.advise(serviceLifetime) {
      val salt = 128395826120810L.toInt()
      // A null follow value means this client follows nobody, so the lead is cleared. Otherwise
      // the lead becomes the model user with that id, which can also be null if the id is unknown.
      if (it == null) {
        if (logger.isDebugEnabled) {
          logger.debug(decryptString(2073789540 - 10580, -2073789540 - -13059, salt))
        }
        leadProperty.value = null
      } else {
        if (logger.isDebugEnabled) {
          logger.debug(decryptString(2073789540 - 10573, -2073789540 - -1899, salt) + it)
        }
        leadProperty.value = model.users[it]
      }
    }
    model.followingRequest.advise(serviceLifetime) {
      // Handle following request
      bindFollowingRequest(it)
    }
    model.stopFollowingRequest.advise(serviceLifetime) {
      // Skips signals fired while the cookie is active. requestStopFollowing fires this same
      // signal inside UserRequestFollowingCookie.using.
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val salt = 108395396183472L.toInt()
      val id = me.value?.userId
      // Only a stop request aimed at the local user is acted on. A request naming any other id
      // raises an error.
      if (id == it) {
        // The notification is shown only when something was actually being followed.
        if (lead.value != null) {
          if (logger.isDebugEnabled) {
            logger.debug(decryptString(-988398870 - 37925, -988398870 - 29386, salt))
          }
          stopFollowing()
          GuestNotifications.showFollowingStoppedNotification(project)
        }
      } else {
        error(decryptString(-988398870 - 37928, 988398870 + 37016, salt))
      }
    }
    model.followingRetarget.advise(serviceLifetime) {
      UserNotifications.showFollowingRetargetNotification(project, it.fromUser, it.toUser)
    }

    // Deferred to the application's event queue, so the session is marked enabled only after all
    // subscriptions above exist.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  private fun bindFollowingRequest(request: RdUserFollowingRequest) {
    // Ignores requests that this client fired itself through requestFollowing.
    if (UserRequestFollowingCookie.isLocalChange) return
    val salt = 106858272639552L.toInt()
    val user = model.users[request.userId]
               ?: error(decryptString(-513663330 - 17759, 513663330 + 12290, salt) + request.userId +
                        decryptString(-513663330 - 17760, -513663330 - 31547, salt))
    if (logger.isDebugEnabled) {
      logger.debug(decryptString(-513663330 - 17773, 513663330 + 32462, salt) + user.userId.clientIdValue +
                   decryptString(-513663330 - 17774, 513663330 + 10410, salt) + user.name)
    }
    // Following starts only from the notification's callback. The force flag from the request is
    // passed along to the prompt.
    UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
  }

  /**
   * Returns a copy with the same id and colour bucket. Every match of the disallowed-character
   * regex is removed from the name, so a name made only of such characters ends up empty.
   */
  private fun sanitizeUser(user: RdUserModel) = RdUserModel(
    user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket
  )

  override fun jumpTo(user: RdUserModel) {
    if (logger.isDebugEnabled) {
      logger.debug(decryptString(-1236645450 - -1732, -1236645450 - 16853, 12608787333910L.toInt()) + user.userId)
    }
    // Only the user id is sent to the model.
    model.jumpTo.fire(user.userId)
  }

  fun startFollowing(user: RdUserModel) {
    // The id is found by comparing whole user models. If no entry matches, or more than one does,
    // id is null, and setting follow to null then acts as a stop.
    val id = model.users.entries.singleOrNull { (_, u) -> u == user }?.key
    model.follow.value = id
    recentLead = Property(lead.value)
  }

  fun stopFollowing() {
    // The snapshot is taken before follow is cleared, whereas startFollowing takes its snapshot
    // after setting follow.
    val recentLead = Property(lead.value)
    model.follow.value = null
    this.recentLead = recentLead
  }


  fun requestFollowing(user: RdUserModel, force: Boolean) {
    // Wrapping the fire in the cookie lets the followingRequest handler see isLocalChange and
    // ignore this client's own request.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  /**
   * Adds a kick action for non-host users while a remote control session is active.
   */
  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // If there is no active control session, the base actions are returned unchanged.
    val session = ThinClientUnattendedHostControlHost.instance.session.value?.model?.session?.value
                  ?: return super.createUserActions(user)
    // Hosts never get the extra actions.
    if (user.isHost()) return super.createUserActions(user)
    return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
  }

  companion object {
    // Per-position masks used when unpacking the string table
    private val STRING_MASKS = intArrayOf(102, 6, 51, 82, 100, 23, 35)

    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Lazily filled cache with one slot per table entry, written by decryptString.
     */
    private val decryptedStrings = arrayOfNulls<String>(31)

    // Key offset chosen by the first character of an encrypted string
    private val STRING_OFFSETS = intArrayOf(
      91, 123, 197, 122, 8, 54, 108, 58, 128, 28,
      119, 68, 157, 96, 62, 253, 218, 38, 205, 156,
      109, 194, 55, 235, 213, 51, 255, 11, 204, 45,
      175, 158, 208, 49, 172, 52, 25, 224, 32, 3,
      221, 134, 83, 168, 118, 117, 248, 110, 199, 53,
      225, 231, 195, 23, 240, 92, 44, 153, 106, 127,
      104, 238, 243, 60, 121, 16, 163, 143, 111, 47,
      40, 181, 94, 46, 146, 98, 145, 34, 67, 207,
      173, 18, 125, 15, 20, 232, 76, 90, 39, 107,
      171, 79, 226, 87, 203, 189, 166, 136, 185, 170,
      115, 233, 0, 6, 74, 129, 155, 216, 4, 71,
      21, 245, 250, 7, 159, 183, 101, 27, 97, 252,
      1, 142, 182, 169, 65, 179, 140, 124, 89, 37,
      88, 24, 241, 82, 190, 131, 228, 56, 217, 186,
      219, 10, 5, 61, 191, 223, 251, 230, 19, 160,
      180, 9, 95, 178, 236, 48, 69, 242, 177, 220,
      59, 70, 234, 64, 99, 202, 14, 100, 41, 201,
      154, 187, 150, 130, 229, 212, 176, 113, 29, 192,
      126, 2, 12, 35, 13, 227, 93, 174, 78, 200,
      144, 112, 26, 249, 43, 210, 120, 80, 215, 30,
      132, 239, 66, 237, 152, 188, 147, 193, 211, 206,
      247, 196, 135, 17, 36, 85, 42, 116, 161, 244,
      86, 222, 138, 105, 184, 84, 77, 75, 57, 72,
      139, 198, 164, 50, 162, 148, 133, 214, 151, 167,
      246, 254, 63, 165, 102, 103, 114, 33, 149, 137,
      22, 209, 81, 73, 141, 31
    )

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Splits two packed blocks into length-prefixed chunks, each XOR-ed with the block key and the position mask
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
      var chunkLength = 7
      var index = -1
      var key = 87
      var lastBlock = false
      while (data.isNotEmpty()) {
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        var position = 0
        do {
          chars[position] = (chars[position].code xor (key xor STRING_MASKS[position % 7])).toChar()
          position++
        }
        while (position < chars.size)
        result[count++] = String(chars).intern()
        index += chunkLength
        if (index < data.length) {
          // The character right after a chunk gives the length of the next chunk.
          chunkLength = data[index].code
        }
        else if (!lastBlock) {
          data = ""
          chunkLength = 8
          index = -1
          key = 53
          lastBlock = true
        }
        else {
          break
        }
      }
      return result
    }

    // Decrypts a table entry once with two rolling keys (even and odd positions) and caches the result
    private fun decryptString(slot: Int, seed: Int, salt: Int): String {
      // The slot, salt and a fixed constant are XOR-ed, and the result is masked to 16 bits to
      // pick the table index.
      val index = (slot xor salt xor 0x1369) and 0xffff
      // Each index is decoded at most once, and later calls return the cached string.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]?.toCharArray() ?: return ""
      // The low byte of the first character selects one of the 256 entries of STRING_OFFSETS.
      val offset = STRING_OFFSETS[chars[0].code and 0xff]
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - offset
      // Wraps the key back into 0..255. For example, a low byte of 10 with an offset of 30 gives
      // -20, which becomes 236.
      if (evenKey < 0) {
        evenKey += 256
      }
      // Bits 8 to 15 of the mixed value seed the key for odd positions.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and XOR-ed with the character just
          // decoded. Each later even position therefore depends on all earlier even characters.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned so that repeated texts share one instance before being cached.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
