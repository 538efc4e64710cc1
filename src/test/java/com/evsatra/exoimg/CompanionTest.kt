package com.evsatra.exoimg

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    private val pc = standIn()
    private val client = Companion(Pairing(pc.origin, TOKEN))

    private fun request(preset: String, asset: String? = null) =
        Draft("a red kite").submission(Preset(preset, "", 0, 0), null).copy(input_asset_id = asset)

    private suspend fun message(call: suspend () -> Unit) = connectionMessage(runCatching { call() }.exceptionOrNull()!!)

    @After fun stopPc() = pc.stop()

    @Test fun speaksThePcsApi() = runBlocking {
        assertTrue(client.status().ready)
        assertEquals(listOf("text_to_video", "image_to_video"), client.capabilities().presets.map { it.mode })
        val change = async { client.changes().first() }
        val asset = client.upload(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val image = client.create(request("image-384", asset))
        assertTrue(change.await().startsWith("data:"))
        val text = client.create(request("text-512"))
        assertEquals(listOf(text.id, image.id), client.jobs().map { it.id })
        assertEquals("cancelled", client.cancel(image.id).state)
        while (client.jobs().first().state != "completed") delay(50)
        val clip = ByteArrayOutputStream().also { client.copyVideo(client.jobs().first().asset_id!!, it) }
        assertTrue(clip.toString().contains("Stand-in clip for job ${text.id}"))
    }

    @Test fun turnsFailuresIntoMessages() = runBlocking {
        assertEquals("Unknown preset.", message { client.create(request("none")) })
        assertEquals("Invalid token.", message { Companion(Pairing(pc.origin, "wrong")).status() })
        pc.stop()
        assertEquals("Cannot reach the PC.", message { client.status() })
    }
}
