/*
 * Supplies the shared JSON serializer, checks the address the user enters for reaching the
 * companion PC, and holds the client that speaks the PC's API over HTTPS with the bearer token.
 */
package com.evsatra.exoimg

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.OutputStream
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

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

/** The text shown for a failure: the PC's own detail, or a plain sentence for a network fault. */
fun connectionMessage(error: Throwable): String = when (error) {
    is SSLHandshakeException, is SSLPeerUnverifiedException -> "The PC’s certificate is not trusted."
    is SocketException, is SocketTimeoutException, is UnknownHostException -> "Cannot reach the PC."
    else -> error.message ?: "Something went wrong."
}

/** Client for one paired PC; every call runs off the main thread. */
class Companion(pairing: Pairing) {
    private val origin = companionOrigin(pairing.origin)
    private val bearer = "Bearer ${pairing.token}"
    private val http = OkHttpClient()
    // The change stream stays open between events, so it has no read timeout.
    private val stream = http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()

    private fun request(vararg path: String, body: RequestBody? = null): Request {
        val url = origin.newBuilder().apply { path.forEach(::addPathSegment) }.build()
        return Request.Builder().url(url).header("Authorization", bearer)
            .apply { body?.let(::post) }.build()
    }

    /** The body of a successful response; otherwise the PC's detail becomes the error message. */
    private fun body(response: Response): ResponseBody {
        val body = response.body!!
        if (response.isSuccessful) return body
        val detail = runCatching { json.fromJson(body.charStream(), ApiError::class.java)?.detail }
            .getOrNull()?.takeUnless { it.isJsonNull }
        error(
            when {
                detail == null -> "The PC answered HTTP ${response.code}."
                detail.isJsonPrimitive -> detail.asString
                else -> detail.toString()
            },
        )
    }

    private suspend fun <T> call(request: Request, read: (ResponseBody) -> T): T =
        withContext(Dispatchers.IO) {
            http.newCall(request).execute().use { read(body(it)) }
        }

    private fun jsonBody(value: Any) =
        json.toJson(value).toRequestBody("application/json".toMediaType())

    suspend fun status() = call(request("api", "status"), StatusParser)

    suspend fun capabilities(): Capabilities = call(request("api", "capabilities")) {
        json.fromJson(it.charStream(), Capabilities::class.java)
    }

    suspend fun jobs() = call(request("api", "jobs"), JobListParser).jobs

    /** Sends a PNG and returns the asset id the PC gave it. */
    suspend fun upload(png: ByteArray): String {
        val body = png.toRequestBody("image/png".toMediaType())
        return call(request("api", "assets", body = body), UploadParser).asset_id
    }

    private fun job(body: ResponseBody) = json.fromJson(body.charStream(), Job::class.java)

    suspend fun create(submission: Submission): Job =
        call(request("api", "jobs", body = jsonBody(submission)), ::job)

    suspend fun cancel(id: String): Job =
        call(request("api", "jobs", id, "cancel", body = jsonBody(emptyMap<String, Any>())), ::job)

    suspend fun copyVideo(id: String, out: OutputStream) {
        call(request("api", "assets", id)) { it.byteStream().copyTo(out) }
    }

    /** One item per change event; the flow ends when the PC closes the stream. */
    fun changes(): Flow<String> = callbackFlow {
        val call = stream.newCall(request("api", "events"))
        launch(Dispatchers.IO) {
            val failure = runCatching {
                call.execute().use { response ->
                    val source = body(response).source()
                    generateSequence { source.readUtf8Line() }
                        .filter { it.startsWith("data:") }
                        .forEach { send(it) }
                }
            }.exceptionOrNull()
            // A read cut short by cancelling the call is the collector leaving, not a failure.
            close(failure.takeUnless { call.isCanceled() })
        }
        awaitClose(call::cancel)
    }

    /** A player for a finished clip, fetched with the bearer token. */
    fun player(context: Context, id: String): ExoPlayer {
        val source = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(mapOf("Authorization" to bearer))
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(request("api", "assets", id).url.toString()))
                prepare()
            }
    }
}
