/*
 * Parses a response body's JSON into a JobList, throwing IllegalStateException when parsing yields
 * null.
 */
package com.evsatra.exoimg

import okhttp3.ResponseBody

object JobListParser : (ResponseBody) -> JobList
{
	override fun invoke(it: ResponseBody)
		= json.fromJson(it.charStream(), JobList::class.java) ?: error("Empty response.")
}
