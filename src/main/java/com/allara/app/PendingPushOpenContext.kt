/*
 * Holds a device notification id and its opened-at time as strings.
 */
package com.allara.app

data class PendingPushOpenContext(
  val deviceNotificationId: String,
  val openedAt: String,
)
