/*
 * Builds the app's Material3 theme from a black-or-white palette, one of two accent sets chosen by
 * a string key, and Inter loaded from bundled font files. EmpireTheme starts from the stock light
 * or dark scheme and overrides a few color roles with palette and accent values. It then fills
 * every typography slot through empireTextStyle, using the same family with only size and weight
 * varying.
 */
package ru.bralaren.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Only the first two colors are named; the rest are passed by position, so their meaning depends
 * on EmpirePalette's parameter order. Only the light variant sets waveInactive explicitly.
 */
fun empirePalette(dark: Boolean) = if (dark) EmpirePalette(
    bg = Color(0xFF000000), ink = Color(0xFFFFFFFF),
    Color(0xFF8B9098),
    Color(0xFF050607),
    Color(0xFF1C1F24),
) else EmpirePalette(
    bg = Color(0xFFFFFFFF), ink = Color(0xFF000000),
    Color(0xFF6F7379),
    Color(0xFFF7F7F7),
    Color(0xFFE0E0E0),
    waveInactive = Color(0xFFB0B3B8),
)

/** Акцент по ключу: "violet" — фиолетовый, иначе "mint" — зелёный. */
fun accentFor(key: String?): EmpireAccent = when (key) {
    "violet" -> EmpireAccent(
        Color(0xFF9984D8),
        Color(0xFFB9A6FF),
        Color(0xA67C4DFF),
        Color(0x597C4DFF),
        Color(0x1A7C4DFF),
        Color(0x297C4DFF),
    )
    else -> EmpireAccent( // mint — default
        Color(0xFF22C073),
        Color(0xFF2FD88A),
        Color(0x730E9F5F),
        Color(0x2E0E9F5F),
        Color(0x1434C073),
        Color(0x1F22C073),
    )
}

/** Inter из ресурсов, пять начертаний. */
fun empireFontFamily(): FontFamily = FontFamily(
    Font("empire/inter_300.ttf", FontWeight.Light),
    Font("empire/inter_400.ttf", FontWeight.Normal),
    Font("empire/inter_500.ttf", FontWeight.Medium),
    Font("empire/inter_600.ttf", FontWeight.SemiBold),
    Font("empire/inter_700.ttf", FontWeight.Bold),
)

@Composable
fun EmpireTheme(dark: Boolean, content: @Composable () -> Unit) {
    // The palette and font family are rebuilt each time this composable runs, because neither is
    // remembered.
    val p = empirePalette(dark)
    val fam = empireFontFamily()
    // Берём стандартную схему Material3 и перекрываем основные цвета палитрой и акцентами.
    val base = if (dark) darkColorScheme()
               else      lightColorScheme()
    // The accent here is always mint, whatever key is stored, and secondary below always takes the
    // violet line color.
    val a = accentFor("mint")
    // Background and surface get the same palette color, and so do their on-colors, so both roles
    // render identically.
    MaterialTheme(
        colorScheme = base.copy(
            primary = a.line,
            secondary = accentFor("violet").line,
            background = p.bg,
            onBackground = p.ink,
            surface = p.bg,
            onSurface = p.ink,
        ),
        typography = Typography(
            displayLarge = empireTextStyle(fam, 57, FontWeight.Normal),
            displayMedium = empireTextStyle(fam, 45, FontWeight.Normal),
            displaySmall = empireTextStyle(fam, 36, FontWeight.Normal),
            headlineLarge = empireTextStyle(fam, 32, FontWeight.Normal),
            headlineMedium = empireTextStyle(fam, 28, FontWeight.Normal),
            headlineSmall = empireTextStyle(fam, 24, FontWeight.Normal),
            titleLarge = empireTextStyle(fam, 22, FontWeight.Medium),
            titleMedium = empireTextStyle(fam, 16, FontWeight.Medium),
            titleSmall = empireTextStyle(fam, 14, FontWeight.Medium),
            bodyLarge = empireTextStyle(fam, 16, FontWeight.Normal),
            bodyMedium = empireTextStyle(fam, 14, FontWeight.Normal),
            bodySmall = empireTextStyle(fam, 12, FontWeight.Normal),
            labelLarge = empireTextStyle(fam, 14, FontWeight.Medium),
            labelMedium = empireTextStyle(fam, 12, FontWeight.Medium),
            labelSmall = empireTextStyle(fam, 11, FontWeight.Medium),
        ),
        content = content,
    )
}

/**
 * Converts the integer size to sp, so 14 becomes 14.sp; all other TextStyle fields are left
 * unspecified.
 */
private fun empireTextStyle(
    family: FontFamily,
    size: Int,
    weight: FontWeight,
    letterSpacing: TextUnit = 0.sp,
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = family,
    letterSpacing = letterSpacing,
)
