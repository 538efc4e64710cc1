/*
 * Pairs a readiness flag with the list of offered presets.
 */
package com.evsatra.exoimg

data class Capabilities(val ready: Boolean, val presets: List<Preset>)
