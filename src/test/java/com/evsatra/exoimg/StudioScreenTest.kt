package com.evsatra.exoimg

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class StudioScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var pc = standIn(stepMillis = 100)
    private val studio get() = ViewModelProvider(rule.activity)[Studio::class.java]
    private val resolver get() = shadowOf(rule.activity.contentResolver)

    @After fun stopPc() {
        pc.stop()
        forgetViewModelFactory()
    }

    private fun paired() {
        rule.runOnUiThread { studio.pair(pc.origin, TOKEN) }
        rule.until { rule.shows("PC connected") }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun submitted(prompt: String = "a red kite") {
        paired()
        rule.onNodeWithText("Prompt").performTextInput(prompt)
        click("Submit")
        rule.until { rule.shows("Job accepted by the PC.") && !studio.busy }
    }

    private fun finished() {
        submitted()
        rule.until { rule.shows("Completed") }
    }

    private fun player(view: View = rule.activity.window.decorView): Player? = (view as? PlayerView)?.player
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { player(group.getChildAt(it)) } }

    @Test fun startsUnpairedAndWatchesOnlyWhileVisible() {
        rule.onNodeWithText("Pair this phone with your PC.").assertExists()
        paired()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        pc.setReady(false)
        Thread.sleep(300)
        assertEquals("PC connected", studio.status)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.until { rule.shows("The engine is not ready.") }
    }

    @Test fun pairsThroughTheForm() {
        rule.onNodeWithText("PC address").performTextInput("http://localhost:${pc.port()}")
        rule.onNodeWithText("Token").performTextInput(TOKEN)
        click("Pair")
        rule.onNodeWithText("Enter an HTTPS origin without a path or credentials.").assertExists()
        click("Dismiss")
        rule.onNodeWithText("PC address").performTextReplacement(pc.origin)
        click("Pair")
        rule.until { rule.shows("PC connected") }
        click("Pair with PC")
        rule.onNodeWithText(pc.origin + "/", substring = true).assertExists()
    }

    @Test fun watchesThePcAndReconnects() {
        paired()
        pc.setReady(false)
        rule.until { rule.shows("The engine is not ready.") }
        val port = pc.port()
        pc.stop()
        rule.until { rule.shows("Cannot reach the PC.") }
        pc = standIn(port)
        rule.until { rule.shows("PC connected") }
    }

    @Test fun keepsTheDraft() {
        paired()
        rule.onNodeWithText("Prompt").performTextInput("a red kite")
        rule.onNodeWithText("Negative prompt").performTextInput("fog")
        rule.onNodeWithText("Seed").performTextInput("42")
        click("text-512 · 512×288")
        assertEquals(Draft("a red kite", "fog", "42", "text-512"), Studio(rule.activity.application).draft)
    }

    @Test fun choosesSubmitsAndRemovesAStartingImage() {
        paired()
        val file = File(rule.activity.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Choose image")
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.until { rule.shows("image-384") }
        rule.onNodeWithText("Prompt").performTextInput("the kite takes off")
        click("Submit")
        rule.until { rule.shows("Job accepted by the PC.") && !studio.busy }
        val asset = synchronized(pc) { pc.jobs.values.single()["input_asset_id"].asString }
        val png = pc.assets.getValue(asset)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(384 to 384, bitmap.width to bitmap.height)
        click("Create")
        click("Remove image")
        rule.until { rule.shows("text-512") }
    }

    @Test fun submitsATextJob() {
        submitted()
        rule.until { rule.shows("a red kite") }
        assertEquals("Queue", studio.tab)
        assertEquals("text_to_video", synchronized(pc) { pc.jobs.values.single()["mode"].asString })
    }

    @Test fun showsProgressInTheQueue() {
        submitted()
        rule.until { rule.shows("Sampling step") }
        rule.onNodeWithText("Sampling estimate", substring = true).assertExists()
        rule.until { rule.shows("Completed") }
    }

    @Test fun cancelsAJob() {
        submitted()
        rule.until { rule.shows("Cancel") }
        click("Cancel")
        rule.until { rule.shows("Cancelled") }
        assertEquals("cancelled", synchronized(pc) { pc.jobs.values.single()["state"].asString })
    }

    @Test fun playsAFinishedClipUntilStopped() {
        finished()
        val player = player()!!
        val asset = synchronized(pc) { pc.jobs.values.single()["asset_id"].asString }
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith(asset))
        rule.runOnUiThread { player.play() }
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(player.playWhenReady)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val observers = (rule.activity.lifecycle as LifecycleRegistry).observerCount
        click("Create")
        rule.waitForIdle()
        assertEquals(observers - 1, (rule.activity.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test fun savesTheClip() {
        finished()
        click("Save video")
        rule.until { rule.shows("Video saved to Movies/Exoimg.") }
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Movies/Exoimg", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test @Config(shadows = [Decoder::class]) fun savesAFrame() {
        finished()
        click("Save frame")
        rule.until { rule.shows("Frame saved to Pictures/Exoimg.") }
        val insert = resolver.insertStatements.single()
        assertEquals("Pictures/Exoimg", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test fun sharesTheClip() {
        finished()
        click("Share")
        rule.until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.evsatra.exoimg.files", uri.authority)
        val clip = rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(clip.contains("Stand-in clip for job"))
    }

    /** Stands in for the device's video decoder, which the host lacks: one frame from any clip file. */
    @Implements(MediaMetadataRetriever::class)
    class Decoder {
        private var path = ""
        @Implementation fun setDataSource(path: String) { this.path = path }
        @Implementation fun extractMetadata(key: Int): String? = null
        @Implementation fun getFrameAtTime(us: Long, option: Int): Bitmap? =
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).takeIf { File(path).length() > 0 }
        @Implementation fun release() {}
    }
}
