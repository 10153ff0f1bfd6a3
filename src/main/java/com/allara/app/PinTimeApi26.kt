/*
 * Formats the current device-local date-time as ISO text, using java.time from API 26.
 */
package com.allara.app

import android.os.Build
import androidx.annotation.RequiresApi
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RequiresApi(Build.VERSION_CODES.O)
object PinTimeApi26 {

  private val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

  @RequiresApi(Build.VERSION_CODES.O)
  fun nowIsoString(): String {
    // The text carries no zone or offset.
    return LocalDateTime.now().format(formatter)
  }

}
