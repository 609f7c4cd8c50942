/*
 * Saves and restores app state as JSON in a per-user folder and also exposes the core and log
 * paths; loadInto and save both swallow read, parse and write errors.
 */
package ru.bralaren.desktop

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object EmpireStore {
    // %APPDATA%\EmpireProxy (или ~/BralaRen, если APPDATA не задан).
    private val dir: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "BralaRen")
    private val file: File = File(dir, "state.json")

    /** Каталог ядра Xray. */
    val coreDir: File = File(dir, "core")

    /** Лог ядра Xray. */
    val logFile: File = File(dir, "xray.log")

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun loadInto(state: EmpireAppState) {
        // Any read or decode failure, including a missing file, returns early and leaves the state
        // as it was.
        val p = runCatching { json.decodeFromString<PersistedState>(file.readText()) }.getOrNull() ?: return
        state.subUrl = p.subUrl
        state.profiles = p.profiles
        // With no stored selection, the first profile is chosen, or null when the list is empty.
        state.selectedGuid = p.selectedGuid ?: p.profiles.firstOrNull()?.guid
        state.accentKey = p.accentKey
        state.usage = p.usage
    }

    fun save(state: EmpireAppState) {
        runCatching {
            dir.mkdirs()
            file.writeText(json.encodeToString(
                PersistedState(state.subUrl, state.profiles, state.selectedGuid, state.accentKey, state.usage)
            ))
        }
    }
}
