/*
 * Fixed colour palette for the watch screens; each token is a Compose Color built from a 32-bit
 * ARGB literal.
 */
package com.lorvalio.wear

import androidx.compose.ui.graphics.Color

// Colour tokens for the watch UI.
object TTR {
    /**
     * Every literal starts with FF, so all tokens are fully opaque.
     */
    val bg = Color(0xFF000000)
    val surface = Color(0xFF141817)
    val surface2 = Color(0xFF1A1E1C)
    val line = Color(0xFF2A2E2C)
    val control = Color(0xFF3A3A38)
    val text = Color(0xFFEDEDEA)
    val text2 = Color(0xFFD8D6D4)
    val muted = Color(0xFF8A8785)
    val green = Color(0xFF1FA357)
    val yellow = Color(0xFFDBDB51)
    val amber = Color(0xFFF59E0B)
    val red = Color(0xFFDC2626)
    val white = Color(0xFFFFFFFF)
    val soft = Color(0xFFB8B5B2)
    val row = Color(0xFF1A1D1C)
}
