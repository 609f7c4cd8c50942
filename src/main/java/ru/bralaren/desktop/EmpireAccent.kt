/*
 * Groups the six colors of one accent theme, from line to inset.
 */
package ru.bralaren.desktop

import androidx.compose.ui.graphics.Color

data class EmpireAccent(
    val line: Color,
    val text: Color,
    val glowStrong: Color,
    val glow: Color,
    val tint: Color,
    val inset: Color,
)
