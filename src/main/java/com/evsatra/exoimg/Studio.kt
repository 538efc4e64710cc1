/*
 * Holds the Compose-observable state for pairing with a PC, editing a generation draft and
 * watching that PC's job queue. start() runs a loop that refreshes status, capabilities and jobs,
 * then keeps them current from a change stream plus a 10-second poll, reconnecting with backoff
 * after failures; stop() cancels it. User actions run through perform(), which allows one suspend
 * block at a time via busy and turns failures into notice. A submitted request is stored as
 * pending before it is sent, and while it exists the draft and image cannot change.
 */
package com.evsatra.exoimg

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Studio(application: Application) : AndroidViewModel(application) {
    private val store = Storage(application)
    /**
     * A stored pairing that fails to load or build a client yields null, so the screen asks to
     * pair again instead of crashing.
     */
    var api by mutableStateOf(
        runCatching { store.pairing()?.let(::Companion) }.getOrNull()
    )
        private set
    var draft by mutableStateOf(store.draft())
        private set
    var pending by mutableStateOf(store.pending())
        private set
    var presets by mutableStateOf<List<Preset>>(emptyList())
        private set
    var jobs by mutableStateOf<List<Job>>(emptyList())
        private set
    var status by mutableStateOf(if (api == null) "Pair this phone with your PC." else "Connecting to PC…")
        private set
    var ready by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        internal set
    var notice by mutableStateOf<String?>(null)
    var tab by mutableStateOf("Create")
    val address: String
        get() = store.savedAddress
    /**
     * Holds the loop launched by start(); visible records whether the screen wants it, so pair()
     * restarts it only while shown.
     */
    private var observing: kotlinx.coroutines.Job? = null
    private var visible = false
    /**
     * Serializes refresh so change-driven, polled and action-driven refreshes never interleave
     * their three requests or their state writes.
     */
    private val lock = Mutex()

    private val app: Application
        get() = getApplication<Application>()

    // Prefers the draft's preset if it fits the current mode, otherwise the first one that does.
    fun selectPreset(): Preset? {
        val mode = if (draft.imageFile == null) "text_to_video" else "image_to_video"
        val available = presets.filter { item -> item.mode == mode }
        return available.firstOrNull { item -> item.id == draft.presetId } ?: available.firstOrNull()
    }

    fun edit(value: Draft) {
        // The draft is frozen while a request is pending, because submit resends that stored
        // request rather than rebuilding it from the draft.
        if (busy || pending != null) return
        draft = value
        store.saveDraft(value)
    }

    fun pair(url: String, token: String): Boolean {
        if (busy) return false
        return try {
            // Re-pairing with the same origin is allowed; a different PC is refused so a pending
            // request is never sent to the wrong machine.
            if (pending != null && companionOrigin(url).toString() != address) {
                throw IllegalArgumentException("Resolve the pending request before switching PCs.")
            }
            api = Companion(store.pair(url, token))
            // Lists from the previous PC are cleared so they are not shown as if they came from
            // the new one.
            presets = emptyList()
            jobs = emptyList()
            ready = false
            status = "Connecting to PC…"
            if (visible) start()
            true
        } catch (error: Exception) {
            notice = error.message ?: "Could not store pairing."
            false
        }
    }

    fun start() {
        visible = true
        // Cancelling first guarantees only one observing loop runs per client.
        observing?.cancel()
        val client = api ?: return
        observing = viewModelScope.launch {
            var retry = 1_000L
            while (isActive) {
                try {
                    refresh(client)
                    retry = 1_000L
                    // If changes() ends normally this scope finishes, the poll is cancelled and
                    // the loop falls through to the backoff delay and reconnects.
                    coroutineScope {
                        // Periodic refresh in case change notifications are missed.
                        val polling = launch {
                            while (isActive) {
                                delay(10_000)
                                refresh(client)
                            }
                        }
                        try {
                            client.changes().collect {
                                refresh(client)
                                // Each change-triggered refresh is followed by a 300 ms pause
                                // before the next notification is handled.
                                delay(300)
                            }
                        } finally {
                            polling.cancel()
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    ready = false
                    status = connectionMessage(error)
                }
                // Reconnect with exponential backoff, capped at 10 seconds.
                delay(retry)
                // Delays run 1, 2, 4, 8, 10, 10 seconds; a successful first refresh resets retry
                // to 1 second.
                retry = (retry * 2).coerceAtMost(10_000)
            }
        }
    }

    fun stop() {
        visible = false
        observing?.cancel()
        observing = null
    }

    internal suspend fun refresh(client: Companion) {
        lock.withLock {
            val pcStatus = client.status()
            val capabilities = client.capabilities()
            val list = client.jobs()
            // Ignore results from a client that was replaced while the request was running.
            if (api === client) {
                presets = capabilities.presets
                jobs = list
                // Both the capabilities and the status reports must agree before the PC is treated
                // as ready.
                ready = capabilities.ready && pcStatus.ready
                status = if (ready) "PC connected" else pcStatus.message ?: "PC connected. Engine unavailable."
            }
        }
    }

    fun pick(uri: Uri) {
        if (busy || pending != null) return
        perform {
            val name = Media.select(app, uri)
            val old = draft.imageFile
            // The preset is cleared because adding an image changes the mode; the old file is
            // removed only after the new draft is saved.
            draft = draft.copy(presetId = "", imageFile = name)
            store.saveDraft(draft)
            Media.remove(app, old)
        }
    }

    fun removeImage() {
        if (busy || pending != null) return
        val old = draft.imageFile
        edit(draft.copy(presetId = "", imageFile = null))
        Media.remove(app, old)
    }

    fun submit() {
        val client = api ?: return
        perform {
            // Reusing pending lets a failed create be retried without rebuilding or re-uploading
            // the image.
            val request = pending ?: run {
                val preset = selectPreset() ?: throw IllegalStateException("No tested preset is available for this mode.")
                val imageFile = draft.imageFile
                val candidate = draft.submission(preset, imageFile)
                val remoteImage = imageFile?.let { file ->
                    client.upload(Media.uploadImage(app, file, preset))
                }
                candidate.copy(input_asset_id = remoteImage).also {
                    // Remembered before create, so a failed or interrupted send leaves the request
                    // available to retry or discard.
                    store.remember(it)
                    pending = it
                }
            }
            val accepted = client.create(request)
            store.accepted(accepted.id)
            pending = null
            tab = "Queue"
            notice = "Job accepted by the PC."
            refresh(client)
        }
    }

    fun discard() {
        if (busy) return
        runCatching {
            store.discard()
            pending = null
        }.onFailure { error ->
            notice = error.message
        }
    }

    fun cancel(job: Job) {
        val client = api ?: return
        perform {
            client.cancel(job.id)
            refresh(client)
        }
    }

    fun perform(block: suspend () -> Unit) {
        // busy is set before launching, so a second tap while the first block runs is ignored.
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = connectionMessage(error)
            } finally {
                busy = false
            }
        }
    }
}
