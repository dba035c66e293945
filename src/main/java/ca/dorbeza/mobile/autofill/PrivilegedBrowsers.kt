package ca.dorbeza.mobile.autofill

/**
 * The browsers whose reported web domain is believed. Any app can put a web domain into its
 * AssistStructure; only a known browser, as installed on the device, speaks for the page it shows.
 */
object PrivilegedBrowsers {
    /** An installed app's signing certificates (SHA-256, uppercase, colon-separated). */
    data class Installed(
        val fingerprints: List<String>,
        val hasMultipleSigners: Boolean,
        val isSystem: Boolean,
    )

    private val BROWSERS = setOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary",
        "com.google.android.apps.chrome", "org.chromium.chrome",
        "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.fenix", "org.mozilla.focus",
        "com.microsoft.emmx", "com.brave.browser", "com.opera.browser", "com.opera.mini.native",
        "com.vivaldi.browser", "com.duckduckgo.mobile.android", "com.sec.android.app.sbrowser",
        "com.kiwibrowser.browser", "org.torproject.torbrowser", "com.ecosia.android",
    )

    fun isBrowser(pkg: String?): Boolean = pkg != null && pkg in BROWSERS

    /**
     * A web domain is trusted from a known browser that is installed with at least one
     * certificate: a preinstalled (system) one, or one signed by a single signer. A package that
     * is not installed (null) is never trusted.
     */
    fun trustsWebDomain(pkg: String?, installed: Installed?): Boolean {
        if (!isBrowser(pkg) || installed == null || installed.fingerprints.isEmpty()) return false
        return installed.isSystem || !installed.hasMultipleSigners
    }
}
