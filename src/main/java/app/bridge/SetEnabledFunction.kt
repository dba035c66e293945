/*
 * Sets the SettingsStore enabled flag from the first argument, which must be a non-null Boolean.
 */
package app.bridge

class SetEnabledFunction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        SettingsStore.setEnabled(args[0] as Boolean)
    }

}
