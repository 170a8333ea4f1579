package com.intellij.cwm.plugin.common.users

// Marks the following requests that this client fires itself, so that its own handlers skip them
object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  fun using(action: () -> Unit) {
    isLocalChange = true
    try {
      action()
    } finally {
      isLocalChange = false
    }
  }
}
