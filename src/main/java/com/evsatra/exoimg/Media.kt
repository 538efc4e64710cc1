/*
 * Imports a user-chosen picture into app-private storage as a PNG, renders it cropped to a preset
 * size for upload, and exports generated videos or single frames to shared media storage or a
 * share sheet. select writes a downscaled PNG under a random UUID name; image checks such names
 * before any file access, and cropped and uploadImage read them back. publish is the common
 * MediaStore path: it inserts a pending row, streams content through a callback, then clears the
 * pending flag, deleting the row on any failure. save, saveFrame and share all get video bytes
 * through api.copyVideo.
 */
package com.evsatra.exoimg

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object Media {
    private fun folder(context: Context) = File(context.filesDir, "starting").also(File::mkdirs)
    internal fun image(context: Context, name: String): File {
        // Only hex digits and hyphens may come before ".png", so a name cannot hold a path
        // separator or "..", and the UUID names that select produces always pass.
        require(name.matches(Regex("[a-fA-F0-9-]+[.]png")))
        return File(folder(context), name)
    }

    suspend fun select(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        val bitmap = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri),
        ) { decoder, info, _ ->
            require(info.size.width > 0 && info.size.height > 0) { "Cannot read this image." }
            // The longer side is capped at 2048 and the image is never upscaled: 4096x3072 gives
            // scale 0.5 and 2048x1536, while 800x600 keeps scale 1.0.
            val scale = min(1.0, 2048.0 / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(
                maxOf(1, (info.size.width * scale).roundToInt()),
                maxOf(1, (info.size.height * scale).roundToInt()),
            )
            // Asks for a software-backed bitmap so the pixels sit in ordinary memory for compress.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        val name = "${UUID.randomUUID()}.png"
        val target = image(context, name)
        try {
            target.outputStream().use {
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
            }
            name
        } catch (error: Throwable) {
            target.delete()
            throw error
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * A null name does nothing; a non-null name that fails the check in image throws.
     */
    fun remove(context: Context, name: String?) {
        name?.let { image(context, it).delete() }
    }

    suspend fun cropped(context: Context, name: String, width: Int, height: Int): Bitmap =
        withContext(Dispatchers.IO) {
            val source = checkNotNull(BitmapFactory.decodeFile(image(context, name).path)) {
                "Choose the starting image again."
            }
            val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                // Taking the larger ratio makes the scaled image cover the whole output and
                // centres it, trimming the overflow. For example, 2048x1536 into 1024x1024 gives
                // scale 0.667 and a 1365.3x1024 rectangle starting at about -170.7, so roughly 171
                // px are cut from each side.
                val scale = max(width / source.width.toFloat(), height / source.height.toFloat())
                val targetWidth = source.width * scale
                val targetHeight = source.height * scale
                Canvas(output).apply {
                    // Black shows through wherever the scaled rectangle leaves a gap.
                    drawColor(android.graphics.Color.BLACK)
                    drawBitmap(
                        source,
                        null,
                        RectF(
                            (width - targetWidth) / 2,
                            (height - targetHeight) / 2,
                            (width + targetWidth) / 2,
                            (height + targetHeight) / 2,
                        ),
                        Paint(Paint.FILTER_BITMAP_FLAG),
                    )
                }
            } finally {
                // Only the decoded source is recycled here; the returned output belongs to the
                // caller.
                source.recycle()
            }
            output
        }
    suspend fun uploadImage(context: Context, name: String, preset: Preset):
        ByteArray = withContext(Dispatchers.IO) {
        // The cropped bitmap is recycled in the finally block once the PNG bytes are produced or
        // the size check fails.
        val bitmap = cropped(context, name, preset.width, preset.height)
        try {
            ByteArrayOutputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                output.toByteArray().also {
                    // The limit is checked on the compressed bytes, and 12 MiB is 12,582,912
                    // bytes; a larger result throws IllegalArgumentException.
                    require(it.size <= 12 * 1024 * 1024) {
                        "Cropped image exceeds 12 MiB."
                    }
                }
            }
        } finally {
            bitmap.recycle()
        }
    }
    internal suspend fun publish(
        context: Context,
        collection: Uri,
        folder: String,
        extension: String,
        type: String,
        write: suspend (OutputStream) -> Unit,
    ) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Exoimg-${UUID.randomUUID()}$extension")
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/Exoimg")
            // A pending item stays hidden from other apps until IS_PENDING is set back to 0 below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("Cannot create the media file.")
        try {
            // A null stream throws. The callback runs inside use, so the stream is closed before
            // the item is marked finished.
            resolver.openOutputStream(uri)?.use { write(it) }
                ?: throw IllegalStateException("Cannot open the media file for writing.")
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            // The update must touch exactly one row, or the save counts as failed and goes to the
            // cleanup below.
            check(resolver.update(uri, values, null, null) == 1) {
                "Could not finish saving the media file."
            }
        } catch (error: Throwable) {
            // Any failure, including coroutine cancellation inside write, removes the inserted row
            // before rethrowing.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    suspend fun save(context: Context, api: Companion, id: String) = withContext(Dispatchers.IO) {
        publish(
            context,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            Environment.DIRECTORY_MOVIES,
            ".mp4",
            "video/mp4",
        ) { api.copyVideo(id, it) }
    }

    suspend fun saveFrame(context: Context, api: Companion, id: String, positionMs: Long) =
        withContext(Dispatchers.IO) {
            // The clip is first copied to a cache file that MediaMetadataRetriever can read by
            // path; the outer finally deletes it.
            val video = File.createTempFile("decode-", ".mp4", context.cacheDir)
            try {
                video.outputStream().use { api.copyVideo(id, it) }
                val bitmap = MediaMetadataRetriever().let { metadata ->
                    try {
                        metadata.setDataSource(video.path)
                        val duration = metadata
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull()
                        // The position is clamped to the last millisecond and converted to
                        // microseconds: with a duration of 5000 ms, limit is 4999, so a request at
                        // 7000 ms reads 4,999,000 µs. With no readable duration the limit equals
                        // positionMs, so only negative positions are clamped, to 0.
                        val limit = (duration?.minus(1) ?: positionMs).coerceAtLeast(0L)
                        metadata.getFrameAtTime(
                            positionMs.coerceIn(0L, limit) * 1_000L,
                            MediaMetadataRetriever.OPTION_CLOSEST,
                        ) ?: throw IllegalStateException(
                            "Could not decode a frame at the current position.",
                        )
                    } finally {
                        // The retriever is released even when frame extraction throws.
                        metadata.release()
                    }
                }
                try {
                    publish(
                        context,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Environment.DIRECTORY_PICTURES,
                        ".png",
                        "image/png",
                    ) {
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                            "Could not write this frame."
                        }
                    }
                } finally {
                    // The frame bitmap is recycled whether or not publishing succeeds.
                    bitmap.recycle()
                }
            } finally {
                video.delete()
            }
        }

    suspend fun share(context: Context, api: Companion, id: String): Intent =
        withContext(Dispatchers.IO) {
            val folder = File(context.cacheDir, "shared").apply(File::mkdirs)
            // Drop shared clips older than a day.
            folder.listFiles()
                ?.filter {
                    it.lastModified() < System.currentTimeMillis() - 86_400_000L
                }
                ?.forEach(File::delete)
            // On success the file is kept so the receiving app can read it through the URI; the
            // age sweep above removes it during a later call.
            val file = File.createTempFile("Exoimg-", ".mp4", folder)
            try {
                file.outputStream().use { api.copyVideo(id, it) }
                val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".files",
                    file,
                )
                Intent(Intent.ACTION_SEND).apply {
                    type = "video/mp4"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Setting clipData as well as EXTRA_STREAM lets the read-permission flag apply
                    // to the URI when the chooser passes the intent on.
                    clipData = ClipData.newRawUri("Exoimg clip", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.let { Intent.createChooser(it, "Share clip") }
            } catch (error: Throwable) {
                // The file is deleted only on failure, including a failure in getUriForFile,
                // before rethrowing.
                file.delete()
                throw error
            }
        }
}
