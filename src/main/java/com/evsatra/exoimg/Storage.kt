/*
 * Keeps the pairing, the draft and the pending request in the app's private preferences as JSON.
 * The pairing is stored only after the address and token pass their checks, and a request is
 * remembered synchronously so that submit never sends one that was not stored.
 */
package com.evsatra.exoimg

import android.app.Application
import android.content.Context

/** The paired PC's origin (as companionOrigin writes it) and its token. */
data class Pairing(val origin: String, val token: String)

class Storage(application: Application) {
    // device_data_rules.xml keeps this file, which holds the token, out of backup and transfer.
    private val prefs = application.getSharedPreferences("exoimg", Context.MODE_PRIVATE)

    private fun <T> read(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { json.fromJson(it, type) }

    private fun write(key: String, value: Any?) =
        prefs.edit().putString(key, value?.let(json::toJson)).commit()

    fun pairing(): Pairing? = read("pairing", Pairing::class.java)

    val savedAddress: String
        get() = pairing()?.origin.orEmpty()

    fun pair(url: String, token: String): Pairing {
        val origin = companionOrigin(url).toString()
        require(token.isNotBlank()) { "Enter the pairing token shown on the PC." }
        return Pairing(origin, token.trim()).also {
            check(write("pairing", it)) { "Could not store pairing." }
        }
    }

    fun draft(): Draft = read("draft", Draft::class.java) ?: Draft()

    fun saveDraft(draft: Draft) {
        write("draft", draft)
    }

    fun pending(): Submission? = read("pending", Submission::class.java)

    fun remember(request: Submission) {
        check(write("pending", request)) { "Could not store the request." }
    }

    /** The PC accepted the pending request as job jobId, so it is no longer pending. */
    fun accepted(jobId: String) {
        write("pending", null)
    }

    fun discard() {
        check(write("pending", null)) { "Could not discard the request." }
    }
}
