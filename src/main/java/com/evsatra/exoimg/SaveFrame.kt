/*
 * Saves one frame, then sets the Studio notice; an exception from saveFrame skips the notice.
 */
package com.evsatra.exoimg

import android.content.Context

// Save the frame at the given position, then tell the user.
suspend fun saveFrameNotice(
  context: Context,
  api: Companion,
  id: String,
  position: Long,
  vm: Studio,
) {
  Media.saveFrame(context, api, id, position)
  vm.notice = "Frame saved to Pictures/Exoimg."
}
