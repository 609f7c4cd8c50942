/*
 * Serializable record holding a profile's guid, display name and link string.
 */
package ru.bralaren.desktop

import kotlinx.serialization.Serializable

@Serializable
data class VlessProfile(val guid: String, val name: String, val link: String)
