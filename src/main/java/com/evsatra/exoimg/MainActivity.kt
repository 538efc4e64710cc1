/*
 * Hosts the Compose studio screen and ties the Studio view model's start and stop to the
 * activity's visible lifetime.
 */
package com.evsatra.exoimg

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps one Studio across configuration changes, so start and stop can run many
     * times on the same instance.
     */
    private val studio by viewModels<Studio>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark style with transparent color lets content draw behind both system bars.
        val bars = SystemBarStyle.dark(Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = bars, navigationBarStyle = bars)
        setContent { MaterialTheme(colors) { StudioScreen(studio) } }
    }

    override fun onStart() {
        super.onStart()
        studio.start()
    }

    override fun onStop() {
        // Studio is stopped before the superclass handles onStop.
        studio.stop()
        super.onStop()
    }
}
