package com.evsatra.exoimg

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StudioTest {
    private val pc = standIn()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stopPc() = pc.stop()

    private fun paired() = Studio(app).apply {
        assertTrue(pair(pc.origin, TOKEN))
        runBlocking { refresh(api!!) }
    }

    private fun Studio.submitted(): String? {
        submit()
        until { !busy }
        return notice
    }

    @Test fun refusesBadPairingsAndKeepsAGoodOne() {
        val studio = Studio(app)
        val address = "Enter the PC’s private HTTPS address."
        val origin = "Enter an HTTPS origin without a path or credentials."
        for ((url, message) in listOf(" " to address, "pc.local" to address, "http://localhost" to origin, "https://localhost/api" to origin)) {
            assertFalse(studio.pair(url, TOKEN))
            assertEquals(message, studio.notice)
        }
        assertFalse(studio.pair(pc.origin, " "))
        assertEquals("Enter the pairing token shown on the PC.", studio.notice)
        assertNull(Studio(app).api)
        assertTrue(studio.pair(pc.origin, TOKEN))
        assertEquals(pc.origin + "/", Studio(app).address)
        assertNotNull(Studio(app).api)
    }

    @Test fun refusesBadDrafts() {
        val studio = paired()
        assertEquals("Enter a prompt.", studio.submitted())
        studio.edit(Draft(" a red kite ", seedText = "4.2"))
        assertEquals("Enter the seed as a whole number, or leave it empty.", studio.submitted())
        studio.edit(Draft(" a red kite ", " ", " 42 "))
        assertEquals("Job accepted by the PC.", studio.submitted())
        val job = synchronized(pc) { pc.jobs.values.single() }
        assertEquals(listOf("a red kite", "42", "null"), listOf("prompt", "seed", "negative_prompt").map { job[it].toString().trim('"') })
    }

    @Test fun keepsAFailedRequestUntilResentOrDiscarded() {
        val studio = paired()
        studio.edit(Draft("a red kite"))
        pc.setReady(false)
        assertEquals("The engine is not ready.", studio.submitted())
        val pending = studio.pending!!
        assertEquals(pending, Studio(app).pending)
        studio.edit(Draft("another kite"))
        assertEquals("a red kite", studio.draft.prompt)
        assertFalse(studio.pair("https://other.example", TOKEN))
        assertEquals("Resolve the pending request before switching PCs.", studio.notice)
        assertTrue(studio.pair(pc.origin, TOKEN))
        runBlocking { studio.refresh(studio.api!!) }
        pc.setReady(true)
        assertEquals("Job accepted by the PC.", studio.submitted())
        assertNull(studio.pending)
        assertEquals(pending.client_request_id, synchronized(pc) { pc.jobs.values.single()["client_request_id"].asString })
        pc.setReady(false)
        studio.submitted()
        studio.discard()
        assertNull(Studio(app).pending)
        assertNull(studio.pending)
    }
}
