/*
 * Wraps a single asset id string as an immutable value-equal record.
 */
package com.evsatra.exoimg

data class Upload(
    val asset_id: String,
)
