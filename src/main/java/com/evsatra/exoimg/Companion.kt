/*
 * Supplies the shared JSON serializer and checks the address the user enters for reaching the
 * companion PC.
 */
package com.evsatra.exoimg

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Shared Gson instance that writes null fields instead of omitting them. */
val json: Gson = GsonBuilder().serializeNulls().create()

/** Accepts only a bare HTTPS origin: no credentials, path, query or fragment. */
fun companionOrigin(raw: String): HttpUrl {
    // Input that is malformed or blank after trimming throws IllegalStateException with this
    // user-facing message.
    val origin = raw.trim().toHttpUrlOrNull()
        ?: error("Enter the PC’s private HTTPS address.")
    // OkHttp reports a bare origin's path as "/", so any added path segment fails here with
    // IllegalArgumentException.
    require(
        origin.isHttps &&
            origin.username.isEmpty() &&
            origin.password.isEmpty() &&
            origin.query == null &&
            origin.fragment == null &&
            origin.encodedPath == "/",
    ) { "Enter an HTTPS origin without a path or credentials." }
    return origin
}
