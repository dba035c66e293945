/*
 * Sets the SettingsStore enabled flag from the first argument, which must be a non-null Boolean.
 */
package app.bridge

class SetEnabledFunction : (Array<Any?>) -> Unit {
    override fun invoke(p1: Array<Any?>) {
        SettingsStore.setEnabled(p1[0]!! as Boolean)
    }

}
