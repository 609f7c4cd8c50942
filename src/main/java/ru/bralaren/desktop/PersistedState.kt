/*
 * Internal serializable snapshot of the subscription URL, profiles, selected profile GUID, accent
 * key and optional usage.
 */
package ru.bralaren.desktop

import kotlinx.serialization.Serializable

/**
 * Each default fills in any field missing from the decoded input.
 */
@Serializable
internal data class PersistedState(
    val subUrl: String = "",
    val profiles: List<VlessProfile> = emptyList(),
    val selectedGuid: String? = null,
    val accentKey: String = "mint",
    val usage: EmpireUsage? = null,
)
