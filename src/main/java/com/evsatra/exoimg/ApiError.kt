/*
 * Models an error response whose detail may be any JSON value or none.
 */
package com.evsatra.exoimg

import com.google.gson.JsonElement

data class ApiError(
    val detail: JsonElement?,
)
