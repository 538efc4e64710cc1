/*
 * One generation preset that the PC offers: its mode and the frame size it renders.
 */
package com.evsatra.exoimg

data class Preset(val id: String, val mode: String, val width: Int, val height: Int)
