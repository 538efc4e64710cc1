/*
 * Cleanup for a Compose DisposableEffect: dispose detaches the lifecycle observer before releasing
 * the ExoPlayer, so no later lifecycle event reaches the observer after release.
 */
package com.evsatra.exoimg

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

class PlaybackDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val player: ExoPlayer,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    player.release()
  }
}
