/*
 * Sets, clears and queries the Linux system proxy by running gsettings or kwriteconfig5 and
 * kreadconfig5 as child processes. The backend is fixed once, at initialisation, from desktop
 * environment variables and tool lookups. The KDE path wins over gsettings everywhere except
 * currentServer, which reads only gsettings. If neither tool applies, every call does nothing and
 * queries return null or false.
 */
package ru.bralaren.desktop.engine

/**
 * Best-effort OS-level proxy on Linux:
 *  - GNOME / Unity / Pop: `gsettings org.gnome.system.proxy`
 *  - KDE: `kwriteconfig5 --file kioslaverc --group Proxy Settings`
 */
object SystemProxyLinux {

    private val desktop: String =
        (System.getenv("XDG_CURRENT_DESKTOP") ?: "").lowercase()
    private val isKde =
        System.getenv("KDE_FULL_SESSION") != null || desktop.contains("kde")
    private val isGnome =
        desktop.contains("gnome") || desktop.contains("unity") || desktop.contains("pop")

    /**
     * Outside KDE, an unrecognised desktop still uses gsettings if which finds it. A KDE session
     * uses it only when the desktop name also matches GNOME, Unity or Pop.
     */
    private val useGsettings = isGnome || (!isKde && have("gsettings"))
    private val useKwrite = isKde && have("kwriteconfig5")

    /**
     * Gives false when which exits nonzero or cannot be started at all.
     */
    private fun have(tool: String): Boolean =
        runCatching {
            ProcessBuilder("which", tool).start().waitFor() == 0
        }.getOrDefault(false)

    fun enable(host: String, port: Int) {
        val p = port.toString()
        // Writes ProxyType 1 and the same host and port for HTTP and HTTPS. The KDE path sets no
        // SOCKS entry and no bypass list.
        if (useKwrite) {
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "ProxyType", "1")
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "HTTPProxy", host)
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "HTTPProxyPort", p)
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "HTTPSProxy", host)
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "HTTPSProxyPort", p)
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "ReverseProxy", "false")
            return
        }
        if (useGsettings) {
            // We set mode=manual and fill http/https/socks with the same endpoint.
            gs("set", "org.gnome.system.proxy", "mode", "manual")
            gs("set", "org.gnome.system.proxy.http", "host", host)
            gs("set", "org.gnome.system.proxy.http", "port", p)
            gs("set", "org.gnome.system.proxy.https", "host", host)
            gs("set", "org.gnome.system.proxy.https", "port", p)
            gs("set", "org.gnome.system.proxy.socks", "host", host)
            gs("set", "org.gnome.system.proxy.socks", "port", p)
            // Loopback and private IPv4 ranges bypass the proxy.
            gs("set", "org.gnome.system.proxy", "ignore-hosts",
                "['localhost', '127.0.0.0/8', '10.0.0.0/8', '172.16.0.0/12', '192.168.0.0/16']")
            return
        }
    }

    fun disable() {
        if (useKwrite) {
            kw("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "ProxyType", "0")
            return
        }
        if (useGsettings) {
            gs("set", "org.gnome.system.proxy", "mode", "none")
            return
        }
    }

    fun currentServer(): String? {
        if (useGsettings) {
            // The host's surrounding quotes are stripped and the port is kept as printed, so
            // 'localhost' and 8080 give localhost:8080.
            val host = gs("get", "org.gnome.system.proxy.http", "host")?.trim('"', '\'') ?: return null
            val port = gs("get", "org.gnome.system.proxy.http", "port") ?: return null
            return "$host:$port"
        }
        return null
    }

    fun isEnabled(): Boolean {
        if (useKwrite) {
            return kread("--file", "kioslaverc", "--group", "Proxy Settings", "--key", "ProxyType") == "1"
        }
        if (useGsettings) {
            // gsettings prints the mode quoted, as in 'manual', so a substring test is used rather
            // than equality.
            return gs("get", "org.gnome.system.proxy", "mode")?.contains("manual") == true
        }
        return false
    }

    private fun gs(vararg args: String): String? =
        runCatching {
            val p = ProcessBuilder(listOf("gsettings", *args)).start()
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
            // A nonzero exit gives null.
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor()
            if (p.exitValue() == 0) out else null
        }.getOrNull()

    /**
     * Returns the exit code, or -1 if the process could not start. Callers ignore it, so write
     * failures go unnoticed.
     */
    private fun kw(vararg args: String): Int =
        runCatching {
            ProcessBuilder(listOf("kwriteconfig5", *args)).start().waitFor()
        }.getOrDefault(-1)

    private fun kread(vararg args: String): String? =
        runCatching {
            val p = ProcessBuilder(listOf("kreadconfig5", *args)).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor()
            if (p.exitValue() == 0) out else null
        }.getOrNull()
}
