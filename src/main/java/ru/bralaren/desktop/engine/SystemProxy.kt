/*
 * Routes each proxy call to the Windows or Linux implementation. The choice is made once, from the
 * os.name property, when the object is first used.
 */
package ru.bralaren.desktop.engine

/**
 * Facade that picks the right implementation for the current OS.
 */
object SystemProxy {

    /**
     * Any os.name containing "win" in lower case counts as Windows; every other operating system
     * goes to the Linux code.
     */
    internal val isWindows: Boolean =
        System.getProperty("os.name").lowercase().contains("win")

    fun enable(host: String, port: Int) {
        if (isWindows) SystemProxyWindows.enable(host, port)
        else SystemProxyLinux.enable(host, port)
    }

    fun disable() {
        if (isWindows) SystemProxyWindows.disable()
        else SystemProxyLinux.disable()
    }

    fun currentServer(): String? =
        if (isWindows) SystemProxyWindows.currentServer()
        else SystemProxyLinux.currentServer()

    fun isEnabled(): Boolean =
        if (isWindows) SystemProxyWindows.isEnabled()
        else SystemProxyLinux.isEnabled()
}
