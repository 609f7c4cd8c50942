/*
 * Pins down display formatting. Sizes step by 1024 with one decimal and stop at terabytes, so 2^51
 * prints as 2048.0 TB. Server names lose bracketed and parenthesised tags and symbols, and fall
 * back to "Empire" when nothing is left or the name is null.
 */
package ru.bralaren.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

class DisplayTest {
    @Test
    fun formatBytesScalesUpToTerabytes() {
        assertEquals(listOf("0 B", "500 B", "1.5 KB", "50.0 GB", "2048.0 TB"),
            listOf(0L, 500L, 1536L, 53687091200L, 1L shl 51).map(::formatBytes))
    }

    @Test
    fun cleanServerNameDropsTagsIdsAndSymbols() {
        assertEquals("Germany", cleanServerName("Germany [admin]"))
        assertEquals("Riga ·1", cleanServerName("Riga (tg 1234567) ·1"))
        assertEquals("NL Amsterdam", cleanServerName("NL★Amsterdam"))
        assertEquals("Empire", cleanServerName("★★"))
        assertEquals("Empire", cleanServerName(null))
    }
}
