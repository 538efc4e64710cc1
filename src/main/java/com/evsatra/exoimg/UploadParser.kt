/*
 * Decodes the body's JSON stream into an Upload, throwing when the result is null.
 */
package com.evsatra.exoimg

import okhttp3.ResponseBody

object UploadParser : (ResponseBody) -> Upload
{
	override fun invoke(it: ResponseBody)
		= json.fromJson(it.charStream(), Upload::class.java) ?: error("Empty response.")
}
