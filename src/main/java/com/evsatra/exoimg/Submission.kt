/*
 * Immutable value holding one submission's fields; the three nullable fields may be null.
 */
package com.evsatra.exoimg

data class Submission(
    val client_request_id: String,
    val preset_id: String,
    val prompt: String,
    val negative_prompt: String?,
    val seed: Long?,
    val input_asset_id: String?,
)
