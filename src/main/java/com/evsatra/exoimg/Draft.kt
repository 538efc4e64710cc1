/*
 * Holds the user's form inputs, keeping the seed as raw text, and turns them into a request.
 */
package com.evsatra.exoimg

import java.util.UUID

data class Draft(
    val prompt: String = "",
    val negative: String = "",
    val seedText: String = "",
    val presetId: String = "",
    val imageFile: String? = null,
) {
    /**
     * A new request for preset; the caller sets input_asset_id once imageFile is uploaded. A blank
     * prompt or a seed that is not a whole number throws with a message for the user.
     */
    fun submission(preset: Preset, imageFile: String?): Submission {
        require(prompt.isNotBlank()) { "Enter a prompt." }
        val seed = seedText.trim().ifEmpty { null }?.let {
            requireNotNull(it.toLongOrNull()) {
                "Enter the seed as a whole number, or leave it empty."
            }
        }
        val negative = negative.trim().ifEmpty { null }
        return Submission(UUID.randomUUID().toString(), preset.id, prompt.trim(), negative, seed, null)
    }
}
