// Stand-in for the IDE platform's client id: this client's own id, set by the connection to the session
package com.intellij.codeWithMe

object ClientId {
  var ownValue: String? = null
}
