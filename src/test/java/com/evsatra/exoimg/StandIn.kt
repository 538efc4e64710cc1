package com.evsatra.exoimg

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.StandInPc

const val TOKEN = "test-token"

/** The stand-in PC on a free loopback port, with short sampling steps. */
fun standIn(port: Int = 0, stepMillis: Long = 30) = StandInPc(port, TOKEN, File("build/stub.p12"), stepMillis)

val StandInPc.origin get() = "https://localhost:${port()}"

/** Runs the main looper, its clock moving on, until check holds. */
fun until(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

fun ComposeTestRule.until(check: () -> Boolean) =
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); check() }

fun SemanticsNodeInteractionsProvider.shows(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * ViewModelProvider keeps one factory per JVM holding the first Application it saw; a device has
 * one Application per process, the test host one per test, so each screen test clears it after.
 */
fun forgetViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
