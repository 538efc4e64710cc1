/*
 * Mirrors one job record as decoded from JSON, with field names matching the snake_case keys and
 * nullable fields allowed to be absent.
 */
package com.evsatra.exoimg

data class Job(
    val id: String,
    val state: String,
    val prompt: String,
    val preset_id: String,
    val mode: String?,
    val seed: Long,
    val step: Int?,
    val total_steps: Int?,
    val elapsed_seconds: Double?,
    val asset_id: String?,
    val error: String?,
    val created_at: String?,
    val estimated_sampling_seconds_remaining: Double?,
)
