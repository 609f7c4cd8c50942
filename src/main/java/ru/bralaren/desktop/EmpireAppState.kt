/*
 * Holds the desktop UI state as Compose mutable state, so any composable reading a field
 * recomposes when it changes.
 */
package ru.bralaren.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EmpireAppState {
    var screen by mutableStateOf("home")
    var accentKey by mutableStateOf("mint")
    var running by mutableStateOf(false)
    var profiles by mutableStateOf<List<VlessProfile>>(emptyList())
    var selectedGuid by mutableStateOf<String?>(null)
    var usage by mutableStateOf<EmpireUsage?>(null)
    var subUrl by mutableStateOf("")
    var toast by mutableStateOf("")
    var error by mutableStateOf("")
    var busy by mutableStateOf(false)
    var connState by mutableStateOf(ConnState.IDLE)   // состояние соединения выбранного сервера
    var delayMs by mutableStateOf(-1L)                 // задержка выбранного сервера, мс
    var delays by mutableStateOf<Map<String, Long>>(emptyMap())   // задержка по guid

    /**
     * Recomputed on every read from accentKey, so changing the key switches the accent.
     */
    val accent get() = accentFor(accentKey)
    /**
     * Falls back to the first profile when selectedGuid is null or matches none, and is null only
     * for an empty list.
     */
    val selected: VlessProfile? get() =
        profiles.firstOrNull { it.guid == selectedGuid } ?: profiles.firstOrNull()
}
