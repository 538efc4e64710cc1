/*
 * Builds a share intent for one item, then launches it.
 */
package com.evsatra.exoimg

import android.content.Context
import android.content.Intent

import androidx.lifecycle.Lifecycle

// Open the system share sheet for one media item.
suspend fun shareIntent(context: Context, api: Companion, id: String, lifecycle: Lifecycle) {
  val intent: Intent = Media.share(context, api, id)
  // Checked after the suspending build, so a screen stopped meanwhile gets no share sheet.
  if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) context.startActivity(intent)
}
