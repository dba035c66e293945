/*
 * Sets the SettingsStore enabled flag to false, then calls commit.
 */
package app.bridge

class DisableSettingAction : () -> Unit {
    override fun invoke() {
        SettingsStore.setEnabled(false)
        SettingsStore.commit()
    }
}
