/*
 * Turns the current user's Windows proxy on or off by running the reg command against the Internet
 * Settings key, then asks WinINet to reload its settings. Both readers parse the text printed by
 * reg query and fall back to null or false on any error.
 */
package ru.bralaren.desktop.engine

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary

/**
 * Системный прокси Windows через реестр (текущий пользователь) + отзыв настроек через WinINet.
 * Работает с JNA (com.sun.jna.Native) без прямого использования Advapi32 API.
 */
object SystemProxyWindows {

    private const val REG_KEY =
        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    // Константы WinINet
    private const val INTERNET_OPTION_SETTINGS_CHANGED = 39
    private const val INTERNET_OPTION_REFRESH = 37

    // Интерфейс для WinINet API (JNA)
    private interface WinINet : StdCallLibrary {
        fun InternetSetOptionW(
            hInternet: Long,
            dwOption: Int,
            lpBuffer: Long,
            dwBufferLength: Int,
        ): Boolean
    }

    // Ленивая загрузка WinINet через JNA
    private val wininet by lazy { Native.load("wininet", WinINet::class.java) }

    fun enable(host: String, port: Int) {
        regSet("ProxyServer", "REG_SZ", "$host:$port")
        regSet(
            "ProxyOverride",
            "REG_SZ",
            "localhost;127.*;10.*;172.16.*;192.168.*;<local>",
        )
        regSet("ProxyEnable", "REG_DWORD", "1")
        refresh()
    }

    /**
     * Only the flag is cleared; ProxyServer and ProxyOverride stay stored.
     */
    fun disable() {
        regSet("ProxyEnable", "REG_DWORD", "0")
        refresh()
    }

    /** host:port из реестра или null, если значение не задано или чтение не удалось. */
    fun currentServer(): String? = runCatching {
        val p = ProcessBuilder("reg", "query", REG_KEY, "/v", "ProxyServer").start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // reg query prints name, type and data separated by spaces, so the text after the last
        // space is taken as host:port.
        out.lineSequence().firstOrNull { "ProxyServer" in it }
            ?.substringAfterLast(" ")?.trim()
    }.getOrNull()

    fun isEnabled(): Boolean = runCatching {
        val p = ProcessBuilder("reg", "query", REG_KEY, "/v", "ProxyEnable").start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // A REG_DWORD is printed in hex, so only a line ending in 0x1 counts as enabled.
        out.lineSequence().firstOrNull { "ProxyEnable" in it }
            ?.endsWith("0x1") == true
    }.getOrDefault(false)

    private fun regSet(name: String, type: String, value: String) {
        val p = ProcessBuilder(
            "reg", "add", REG_KEY, "/v", name, "/t", type, "/d", value, "/f",
        ).start()
        check(p.waitFor() == 0) { "reg add $name failed" }
    }

    /**
     * runCatching swallows a failure to load wininet or to call it, so the registry change stands
     * even if the notification fails.
     */
    private fun refresh() = runCatching {
        // Через JNA вызываем InternetSetOptionW для оповещения об изменениях
        wininet.InternetSetOptionW(0L, INTERNET_OPTION_SETTINGS_CHANGED, 0L, 0)
        wininet.InternetSetOptionW(0L, INTERNET_OPTION_REFRESH, 0L, 0)
    }
}
