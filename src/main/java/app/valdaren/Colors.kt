/*
 * Holds the app's fixed colour palette as packed ARGB ints. Every value is fully opaque, since
 * Color.rgb sets alpha to 255 and Color.WHITE is opaque. The colours fall into background and
 * surface tones, ink and text shades, primary accents, and plain/soft pairs for success, warning
 * and info, plus light tints behind icons.
 */
package app.valdaren

import android.graphics.Color

object Colors {
    val background = Color.rgb(247, 249, 251)
    val surface = Color.WHITE
    val surfaceLow = Color.rgb(242, 244, 246)
    val surfaceContainer = Color.rgb(236, 238, 240)
    val ink = Color.rgb(25, 28, 30)
    val graphite = Color.rgb(45, 49, 51)
    val primary = Color.rgb(0, 52, 105)
    val primaryContainer = Color.rgb(0, 75, 145)
    val primarySoft = Color.rgb(213, 227, 255)
    val secondary = Color.rgb(81, 95, 116)
    val tertiary = Color.rgb(45, 52, 73)
    val text = Color.rgb(66, 71, 81)
    val muted = Color.rgb(114, 119, 130)
    val line = Color.rgb(226, 232, 240)
    val lineStrong = Color.rgb(194, 198, 210)
    val success = Color.rgb(22, 101, 52)
    val successSoft = Color.rgb(220, 252, 231)
    val warning = Color.rgb(146, 64, 14)
    val warningSoft = Color.rgb(255, 237, 213)
    val info = Color.rgb(37, 95, 166)
    val infoSoft = Color.rgb(219, 234, 254)
    val accent = Color.rgb(167, 200, 255)
    val blueIcon = Color.rgb(239, 246, 255)
    val emeraldIcon = Color.rgb(236, 253, 245)
    val roseIcon = Color.rgb(255, 241, 242)
    val amberIcon = Color.rgb(255, 247, 237)
}
