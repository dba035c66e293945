package device

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Installs the keystore stand-in inside the sandbox before each test and the start. */
class KeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
    }
}
