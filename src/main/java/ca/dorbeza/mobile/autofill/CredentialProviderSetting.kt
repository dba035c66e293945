package ca.dorbeza.mobile.autofill

/** Checks whether a colon-separated list of flattened components contains one of the given package. */
internal object CredentialProviderSetting {

    /**
     * Null or blank gives false. For example, "a.b/.X : c.d/.Y" with "c.d" gives true, because
     * each part is trimmed and cut at '/'.
     */
    fun lists(setting: String?, packageName: String): Boolean {
        if (setting.isNullOrBlank()) return false
        val components = setting.split(':')
        return components.any { component ->
            component.trim().substringBefore('/') == packageName
        }
    }

}
