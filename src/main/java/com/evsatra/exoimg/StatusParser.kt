/*
 * Reads the response body as JSON into a Status; a null result throws.
 */
package com.evsatra.exoimg

import okhttp3.ResponseBody

object StatusParser : (ResponseBody) -> Status
{
	override fun invoke(it: ResponseBody)
		= json.fromJson(it.charStream(), Status::class.java) ?: error("Empty response.")
}
