/*
 * Serializable record holding four Long values: upload, download, total and expire.
 */
package ru.bralaren.desktop

import kotlinx.serialization.Serializable

@Serializable
data class EmpireUsage(val upload: Long, val download: Long, val total: Long, val expire: Long)
