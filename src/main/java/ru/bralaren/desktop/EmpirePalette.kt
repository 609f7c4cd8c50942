/*
 * Describes one color scheme: the five base colors must be given, while danger, the push colors
 * and waveInactive have fixed defaults.
 */
package ru.bralaren.desktop

import androidx.compose.ui.graphics.Color

data class EmpirePalette(
    val bg: Color,
    val ink: Color,
    val sub: Color,
    val cardBg: Color,
    val cardLine: Color,
    val danger: Color = Color(0xFFE5484D),
    val pushBg: Color = Color(0xFF17191D),
    val pushLine: Color = Color(0xFF2A2C30),
    val pushText: Color = Color(0xFFE7EAF0),
    val verDim: Color = Color(0xFF4A4D53),
    val waveInactive: Color = Color(0xFF3A3D42),
)
