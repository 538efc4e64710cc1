/*
 * The PC's readiness, with its own message when it is not ready.
 */
package com.evsatra.exoimg

data class Status(val ready: Boolean, val message: String?)
