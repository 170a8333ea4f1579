// Stand-in for the IDE platform's project: it keeps the notifications shown for it
package com.intellij.openapi.project

import com.intellij.notification.Notification

class Project {
  val notifications = ArrayList<Notification>()
}
