/*
 * Holds the user's form inputs, keeping the seed as raw text.
 */
package com.evsatra.exoimg

data class Draft(
    val prompt: String = "",
    val negative: String = "",
    val seedText: String = "",
    val presetId: String = "",
    val imageFile: String? = null,
)
