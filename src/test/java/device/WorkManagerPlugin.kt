package device

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test (and the start) is a new app process: WorkManager's and androidx.startup's singletons
 * left by the previous one in the sandbox are cleared, so the app's InitializationProvider
 * initialises them again for the new Application.
 */
class WorkManagerPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for ((cls, fields) in listOf(
            "androidx.work.impl.WorkManagerImpl" to listOf("sDefaultInstance", "sDelegatedInstance"),
            "androidx.startup.AppInitializer" to listOf("sInstance"),
        )) {
            for (name in fields) Class.forName(cls).getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
