/*
 * Holds remote-control state in one shared instance. It carries an optional connection, whose
 * optional model carries an optional session with the kick signal. A null at any link leaves no
 * session to reach.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

// The remote-control session of an unattended host, which removes each user kicked
class RemoteControlSession {
  val kick = Signal<RdUserId>()
}

class UnattendedHostModel {
  val session = Property<RemoteControlSession?>(null)
}

class UnattendedHostConnection(val model: UnattendedHostModel?)

class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostConnection?>(null)

  companion object {
    val instance = ThinClientUnattendedHostControlHost()
  }
}
